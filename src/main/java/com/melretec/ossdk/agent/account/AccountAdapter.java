/*
 * List adapter for an account drop-down shown in a popup. Each row shows a stored user: an email
 * icon and address when the tag is 0, otherwise a phone icon with area code plus number, and a
 * delete button. Deleting removes the user from the AccountUtils lists picked by type, notifies
 * ListenerRegistry observers, refreshes the list and dismisses the popup. setSelectedUser before
 * setUsers keeps the current user out of the list.
 */
package com.melretec.ossdk.agent.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.observer.ListenerRegistry;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.ResourceUtil;

import java.util.List;

public class AccountAdapter extends BaseAdapter {

  /**
   * The LayoutInflater for the adapter.
   */
  private LayoutInflater inflater;

  /**
   * The current popup window.
   */
  private PopupWindow popupWindow;

  /**
   * The user information list.
   */
  private List<UserInfo> users;

  /**
   * The login type，0 account login,3 quick login
   */
  private final int type;

  /**
   * 当前用户账号信息
   */
  private UserInfo selectedUser;

  public AccountAdapter(Context context, int type) {
    inflater = LayoutInflater.from(context);
    this.type = type;
  }

  public AccountAdapter(Context context, UserInfo selectedUser, int type) {
    inflater = LayoutInflater.from(context);
    this.type = type;
    this.selectedUser = selectedUser;
  }

  /**
   * Affects only later setUsers calls; a list already set is not filtered again.
   */
  public void setSelectedUser(UserInfo selectedUser) {
    this.selectedUser = selectedUser;
  }

  /**
   * Removes the selected user (by equals) from the caller's own list object before keeping it, so
   * the caller's list changes too.
   */
  public void setUsers(List<UserInfo> users) {
    if (selectedUser != null) {
      users.remove(selectedUser);
    }
    this.users = users;
  }

  public void setPopupWindow(PopupWindow popupWindow) {
    this.popupWindow = popupWindow;
  }

  @Override
  public int getCount() {
    // Stays 0 until setUsers is called.
    return users == null ? 0 : users.size();
  }

  @Override
  public Object getItem(int position) {
    return users == null ? null : users.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Needs setUsers to have been called first; getCount reports 0 rows until then.
    final UserInfo user = users.get(position);
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(ResourceUtil.getLayoutId("fyos_item_user"), null);
      holder = new ViewHolder(convertView);
    } else {
      // Recycled rows carry their ViewHolder as the tag set in its constructor.
      holder = (ViewHolder) convertView.getTag();
    }

    // Set account icons
    holder.headIcon.setBackgroundResource(
        user.getTag() == 0 ? ResourceUtil.getDrawableId("fyos_icon_email")
                           : ResourceUtil.getDrawableId("fyos_phone"));
    // Set account
    holder.accountText.setText(
        user.getTag() == 0 ? user.getEmail() : user.getAreaCode() + user.getPhoneNum());

    // Remove account
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Type 0 removes the user from the account list and the quick-login records; type 3
        // removes it from the quick-login and phone-login records. Any other type removes nothing
        // but still dispatches, refreshes and dismisses.
        if(type == 0) {
          AccountUtils.removeUserFromList(user);
          AccountUtils.removeQuickLoginRecord(user);
        } else if(type == 3) {
          AccountUtils.removeQuickLoginRecord(user);
          AccountUtils.removePhoneLoginRecord(user);
        }
        // Lets other registered views reload after the stored lists change.
        ListenerRegistry.getInstance().dispatch();
        notifyDataSetChanged();
        // Needs setPopupWindow to have been called first.
        popupWindow.dismiss();
      }
    });

    return convertView;
  }

  /**
   * Caches a row's child views so recycled rows skip findViewById.
   */
  class ViewHolder {

    RelativeLayout itemLayout;
    ImageView headIcon;
    TextView accountText;
    ImageView deleteButton;

    public ViewHolder(View convertView) {
      itemLayout = (RelativeLayout) convertView.findViewById(ResourceUtil.getIdId("rela_item"));
      headIcon = (ImageView) convertView.findViewById(ResourceUtil.getIdId("iv_head"));
      accountText = (TextView) convertView.findViewById(ResourceUtil.getIdId("tv_account"));
      deleteButton = (ImageView) convertView.findViewById(ResourceUtil.getIdId("iv_delete"));
      convertView.setTag(this);
    }
  }
}
