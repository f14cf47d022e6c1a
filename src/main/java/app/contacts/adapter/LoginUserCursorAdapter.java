/*
 * Lists saved login accounts from a cursor, each row with a name and a delete button. Each cursor
 * row is turned into an Account with Account.fromCursor. The delete button is tagged with that
 * Account and wired to the delete listener, and the whole row is wired to the item listener.
 * convertToString returns the user name, which CursorAdapter uses as the text of a picked row when
 * the adapter backs a filtering text field.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.ellazo.manager.Account;
import com.ellazo.view.TextViewWithSuffix;

import ng.stn.app.enterprise.R;

import app.contact.widget.LoginUserViewHolder;

public class LoginUserCursorAdapter extends CursorAdapter {
    Context context;
    private final LayoutInflater inflater;
    private View.OnClickListener deleteListener,itemListener;
    public LoginUserCursorAdapter(Context context, Cursor c, int flags,View.OnClickListener delclick,View.OnClickListener loginitemcilcklistener) {
        super(context, c, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        deleteListener = delclick;
        itemListener=loginitemcilcklistener;
    }

    @Override
    public String convertToString(Cursor cursor) {
        Account account = Account.fromCursor(cursor);
        return account.getUserName();
    }
    private void bindUser(LoginUserViewHolder holder, Cursor cursor) {

        Account account = Account.fromCursor(cursor);
        // an account saved without a display name shows its user name
        holder.userName.setTextRemovePreSuffix(TextUtils.isEmpty(account.getDisplayName()) ? account.getUserName() : account.getDisplayName());
        // Tagging the button with the Account lets the shared delete listener tell which account
        // it was pressed for.
        holder.deleteButton.setTag(account);
        holder.deleteButton.setOnClickListener(deleteListener);
        holder.itemView.setOnClickListener(itemListener);
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LoginUserViewHolder holder = (LoginUserViewHolder) view.getTag();
        bindUser(holder, cursor);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LoginUserViewHolder holder = new LoginUserViewHolder();

        View view=inflater.inflate(R.layout.view_activity_login_user_item, null);
        view.findViewById(R.id.activity_login_item_user);
        holder.itemView=view.findViewById(R.id.activity_login_item_user);
        holder.userName=(TextViewWithSuffix)view.findViewById(R.id.activity_login_item_user_name);
        holder.userName.setSuffix("",true);
        holder.deleteButton=(ImageView)view.findViewById(R.id.activity_login_item_user_del);
        view.setTag(holder);
        // The row is filled at creation as well; bindView fills it again on each later bind.
        bindUser(holder, cursor);

        return view;
    }
}
