/*
 * Wraps a value with a mutable checked flag so list code can select or deselect it through the
 * platform Checkable interface; each item starts unchecked and keeps the value it was given.
 */
package app.contacts;

import android.widget.Checkable;

public class CheckableItem<T> implements Checkable {  
	  
    final T value;  
  
    boolean checked;  
  
    public CheckableItem(T aValue) {  
        value = aValue;  
        checked = false;  
    }  
  
    public T getValue() {  
        return value;  
    }    
  
    @Override  
    public boolean isChecked() {  
        return checked;  
    }  
  
    @Override  
    public void setChecked(boolean aChecked) {  
        checked = aChecked;  
    }  
  
    @Override  
    public void toggle() {  
        checked = !checked;  
    }    
}
