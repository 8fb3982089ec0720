/*
 * Shows a dropdown list in one of two modes: area codes taken from ConfigManager, or a
 * caller-supplied list of saved users with a delete icon on each row. Both factory methods inflate
 * the same layout and build the popup. The chosen constructor then attaches an adapter that binds
 * rows through a cached view holder. Tapping a row passes the item to SelectionListener and
 * dismisses the popup. Tapping a delete icon only notifies DeleteListener, so the caller must
 * update its own list and call refresh() to redraw it.
 */
package com.melretec.ossdk.agent.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melretec.ossdk.agent.manager.AreaCode;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.util.ResourceUtil;

import java.util.List;

public class AreaCodePopup extends PopupWindow
{

    /**
     * Holds the popup most recently built by either factory method; each factory call replaces it.
     */
    private static AreaCodePopup current;

    private ListView listView;

    /**
     * Assigned only by the user-list constructor, and refresh() works through it; the area-code
     * constructor passes its adapter straight to the list view without keeping it.
     */
    UserInfoAdapter adapter;

    /**
     * The adapter reads this same list reference, so entries the caller removes from or adds to it
     * show up after refresh().
     */
    private List<UserInfo> users;


    public static AreaCodePopup createAreaCodePopup(Context context, SelectionListener listener)
    {
        // Both factories inflate the same popup layout; only the adapter set on its list view
        // differs.
        View contentView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("fyos_pop_area_code"), null);
        current = new AreaCodePopup(contentView, listener);
        return current;
    }

    public static AreaCodePopup createUserPopup(Context context, List<UserInfo> users, SelectionListener listener, DeleteListener deleteListener)
    {
        View contentView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("fyos_pop_area_code"), null);
        current = new AreaCodePopup(contentView, users, listener, deleteListener);
        return current;
    }

    private AreaCodePopup(View contentView, SelectionListener listener)
    {
        // Width is a fixed 90 pixels and height wraps the rows; 0x000000 as an ARGB color has zero
        // alpha, so the background is fully transparent.
        this(contentView, 90, ViewGroup.LayoutParams.WRAP_CONTENT, listener);
        setBackgroundDrawable(new ColorDrawable(0x000000));
        // Outside touch plus focus let a tap outside the popup, or the back key, dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    private AreaCodePopup(View contentView, List<UserInfo> users, SelectionListener listener, DeleteListener deleteListener)
    {
        this(contentView, 90, ViewGroup.LayoutParams.WRAP_CONTENT, users, listener, deleteListener);
        setBackgroundDrawable(new ColorDrawable(0x000000));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    AreaCodePopup(View contentView, int width, int height, List<UserInfo> users, SelectionListener listener, DeleteListener deleteListener)
    {
        super(contentView, width, height);
        // This must be assigned before the adapter is built below, because the adapter's
        // constructor reads this field.
        this.users = users;
        listView = (ListView) contentView.findViewById(ResourceUtil.getIdId("listView"));
        adapter = new UserInfoAdapter(listView.getContext(), listener, deleteListener);
        listView.setAdapter(adapter);
    }

    AreaCodePopup(View contentView, int width, int height, SelectionListener listener)
    {
        super(contentView, width, height);
        listView = (ListView) contentView.findViewById(ResourceUtil.getIdId("listView"));
        // The adapter reads its rows from ConfigManager once, when it is built.
        listView.setAdapter(new AreaCodeAdapter(listView.getContext(), listener));
    }

    public void refresh()
    {
        // Redraws the list from the current contents of users, for example after the caller drops
        // an entry in response to onDeleteUser.
        adapter.notifyDataSetChanged();
    }

    public class AreaCodeAdapter extends BaseAdapter
    {

        private LayoutInflater inflater;
        private final List<AreaCode> areaCodes;
        private final SelectionListener listener;
        /**
         * Holds the holder of the row being bound; every getView call reassigns it, and it is used
         * only within that call.
         */
        private AreaCodeViewHolder holder;

        AreaCodeAdapter(Context context, SelectionListener listener)
        {
            inflater = LayoutInflater.from(context);
            areaCodes = ConfigManager.getInstance().getPhoneCodes();
            this.listener = listener;
        }

        @Override
        public int getCount()
        {
            return areaCodes.size();
        }

        @Override
        public Object getItem(int position)
        {
            return this.getAreaCode(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public AreaCode getAreaCode(int position)
        {
            return areaCodes.get(position);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final AreaCode areaCode = this.getAreaCode(i);
            // A new row builds a holder that stores itself as the view's tag, and a recycled row
            // gets that holder back from the tag, so each row view runs findViewById only once.
            if (view == null)
            {
                view = inflater.inflate(ResourceUtil.getLayoutId("fyos_pop_item_area_code"), null);
                this.holder = new AreaCodeViewHolder(view);
            }
            else
            {
                this.holder = (AreaCodeViewHolder) view.getTag();
            }

            this.holder.areaName.setText(areaCode.name);
            // The code is wrapped in parentheses, so a code of 81 shows as (81).
            this.holder.areaCode.setText("(" + areaCode.code + ")");

            // The click listener is set again on every bind, so a recycled row reports the item
            // now at its position and not the one it first showed.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // With no listener a tap does nothing and the popup stays open; otherwise the
                    // listener hears first and the popup is then dismissed.
                    if (listener != null)
                    {
                        listener.onAreaCodeSelected(areaCode.name,
                                areaCode.code);
                        AreaCodePopup.this.dismiss();
                    }
                }
            });
            return view;
        }
    }

    public class UserInfoAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private final List<UserInfo> users;
        private final SelectionListener listener;
        private final DeleteListener deleteListener;
        private EmailViewHolder holder;

        UserInfoAdapter(Context context, SelectionListener listener, DeleteListener deleteListener)
        {
            inflater = LayoutInflater.from(context);
            users = AreaCodePopup.this.users;
            this.listener = listener;
            this.deleteListener = deleteListener;
        }

        @Override
        public int getCount()
        {
            return users.size();
        }

        @Override
        public Object getItem(int position)
        {
            return this.getUser(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public UserInfo getUser(int position)
        {
            return users.get(position);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final UserInfo user = this.getUser(i);
            if (view == null)
            {
                view = inflater.inflate(ResourceUtil.getLayoutId("fyos_pop_item_phone_num"), null);
                this.holder = new EmailViewHolder(view);
            }
            else
            {
                this.holder = (EmailViewHolder) view.getTag();
            }

            // Area code and number are joined with no separator, so area code 44 and number 123
            // show as 44123.
            holder.emailText.setText(user.getAreaCode() + user.getPhoneNum());

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (listener != null)
                    {
                        listener.onUserSelected(user);
                        AreaCodePopup.this.dismiss();
                    }
                }
            });

            // A delete tap notifies the listener but leaves the popup open and the list unchanged
            // until the caller edits users and calls refresh().
            holder.deleteIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (deleteListener != null)
                    {
                        deleteListener.onDeleteUser(user);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Both modes share this listener: the area-code list calls only onAreaCodeSelected and the
     * user list calls only onUserSelected.
     */
    public interface SelectionListener
    {
        void onAreaCodeSelected(String name, String code);

        void onUserSelected(UserInfo userInfo);
    }

    public interface DeleteListener
    {
        void onDeleteUser(UserInfo userInfo);
    }

    /**
     * Looks up the child views of one user row and stores itself as the row's tag, so recycled
     * rows skip the lookups.
     */
    private static class EmailViewHolder
    {
        RelativeLayout itemLayout;
        ImageView deleteIcon;
        TextView emailText;

        EmailViewHolder(View view)
        {
            itemLayout = (RelativeLayout) view.findViewById(ResourceUtil.getIdId("rl_item"));
            emailText = (TextView) view.findViewById(ResourceUtil.getIdId("tv_email"));
            deleteIcon = (ImageView) view.findViewById(ResourceUtil.getIdId("iv_delete"));
            view.setTag(this);
        }
    }

    /**
     * Caches the name and code views of one area-code row and stores itself as the row's tag for
     * reuse.
     */
    private static class AreaCodeViewHolder
    {
        TextView areaName;
        TextView areaCode;

        AreaCodeViewHolder(View view)
        {
            areaName = (TextView) view.findViewById(ResourceUtil.getIdId("tv_area_name"));
            areaCode = (TextView) view.findViewById(ResourceUtil.getIdId("tv_area_code"));
            view.setTag(this);
        }
    }


}
