/*
 * Wraps a ContactSideBar with a letter hint. It inflates the layout holding both, registers itself
 * as the side bar's listener, shows the touched letter in the hint text and hides it on release.
 * Both events then go on to the listener set with setOnChooseLetterChangedListener, if any.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ng.stn.app.enterprise.R;

public class HintSideBar extends RelativeLayout implements ContactSideBar.SideBarListener {
  private TextView letterHint;
  private ContactSideBar.SideBarListener letterChangedListener;

  public HintSideBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_contact_sidebar, this);
    initViews();
  }

  private void initViews() {
    ContactSideBar chooseLetter = (ContactSideBar) findViewById(R.id.contact_side_bar);
    letterHint = (TextView) findViewById(R.id.contact_first_letter);
    // The side bar reports to this view, not to outside code, so the hint changes before the outer
    // listener runs.
    chooseLetter.setOnTouchingLetterChangedListener(this);
  }

  @Override
  public void onTouchReleased() {
    letterHint.setVisibility(View.GONE);
    if (letterChangedListener != null) {
      letterChangedListener.onTouchReleased();
    }
  }

  @Override
  public void onLetterSelected(String letter) {
    letterHint.setText(letter);
    letterHint.setVisibility(View.VISIBLE);
    if (letterChangedListener != null) {
      letterChangedListener.onLetterSelected(letter);
    }
  }

  public void setOnChooseLetterChangedListener(ContactSideBar.SideBarListener listener) {
    this.letterChangedListener = listener;
  }

}
