/*
 * Settings screen fragment that shows a form of four TextViewWithSuffix fields and a gender
 * spinner under a titled toolbar, and listens to the AccountManager singleton as an Observer.
 * onViewCreated binds the views, registers the observer and then looks up the default account.
 * onDestroyView removes the observer, so the registration lasts only as long as the view. On back,
 * the fragment removes itself from the fragment manager and, when it can, shows the parent
 * fragment taken from the shared stack map.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.ellazo.manager.AccountManager;
import com.ellazo.view.TextViewWithSuffix;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

public class PbxGeneralFragment extends BaseFragment implements View.OnClickListener, Observer, View.OnFocusChangeListener {
  TextViewWithSuffix emailField;
  TextViewWithSuffix passwordField;
  TextViewWithSuffix  firstNameField;
  TextViewWithSuffix  lastNameField;
  Spinner genderSpinner;

  private void refreshSettings(){
    AccountManager.getDefaultAccount(activity);
  }

  @Override
  public boolean onBackPressed(FragmentManager fragmentManager,
                                  Map<Integer, Fragment> fragmentStackMap, Bundle parameter) {
    // removeOnPop and fragmentKey are inherited from BaseFragment; when the flag is set, this
    // fragment's entry leaves the map so later lookups by its key find nothing.
    if(removeOnPop){
      fragmentStackMap.remove(fragmentKey);
    }

    // The removal is committed before the parent is looked up. The method returns false when
    // targetKey or containerId is -1, or when the parent is not in the map.
    fragmentManager.beginTransaction().remove(this).commit();
    BaseFragment fragment = (BaseFragment) fragmentStackMap.get(targetKey);
    if(targetKey==-1||fragment==null||containerId==-1){
      return false;
    }else{
      // The parent goes into this fragment's own containerId, the container this fragment is
      // leaving.
      showFragment(getActivity(),fragmentManager, fragmentStackMap, this.containerId, fragment);
    }
    return true;

  }

  @Override
  public void onClick(View v) {
    AccountManager accountManager = AccountManager.getInstance();
    switch (v.getId()) {

    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Empties any items added to the menu before this callback, so this screen shows none of its
    // own.
    menu.clear();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // With a null root, the layout_* attributes on the layout's root element are not applied at
    // inflation; the fragment framework attaches the returned view to its container.
    View fragmentView = inflater.inflate(R.layout.activity_pbx_general_fragment, null);
    return fragmentView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    AccountManager.getInstance().deleteObserver(this);
  }


  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    AccountManager.getDefaultAccount(activity);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupToolbar(view, getString(R.string.pbx_set_general), true);

    emailField = (TextViewWithSuffix)view.findViewById(R.id.pbx_general_email_et);
    passwordField = (TextViewWithSuffix)view.findViewById(R.id.pbx_general_pw_et);
    firstNameField = (TextViewWithSuffix)view.findViewById(R.id.pbx_general_fn_et);
    lastNameField = (TextViewWithSuffix)view.findViewById(R.id.pbx_general_ln_et);
    genderSpinner = (Spinner)view.findViewById(R.id.pbx_general_gender_sp);
    // Registration comes before refreshSettings, and onDestroyView undoes it; otherwise the
    // long-lived AccountManager keeps a reference to this fragment after its view is gone.
    AccountManager.getInstance().addObserver(this);
    refreshSettings();
  }

  @Override
  public void update(Observable observable, Object data) {
  }

}
