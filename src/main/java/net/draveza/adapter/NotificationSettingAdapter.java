/*
 * Shows notification settings as a list of groups, each row holding a title and one switch row per
 * Setting in that group. Groups come either from the constructors or from
 * loadNotificationSettings(), whose request parses the response with ObjectFactory and appends the
 * groups. Turning a switch sets the Setting's new state at once and sends it to the API in its own
 * request. On success it records an analytics event; on error it shows a toast, restores the old
 * state and redraws the list.
 */
package net.draveza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.objects.ApiError;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Setting;
import net.draveza.objects.SettingsGroup;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingAdapter extends FFXBaseAdapter {

    /**
     * ArrayList contains all SettingsGroup objects
     */
    private final ArrayList<SettingsGroup> mSettingGroups = new ArrayList<SettingsGroup>();
    private LayoutInflater mLayoutInflator;
    private Context mContext;

    /**
     * Initialize instance of the adapter. Given item list will take as starting point
     * for the displayed list content.
     */
    public NotificationSettingAdapter(Context context, ArrayList<SettingsGroup> settingGroups) {
        // Both constructors funnel into init; this one takes ready-made groups, the JSON one
        // converts a result array through ObjectFactory first.
        init(context, settingGroups);
    }

    public NotificationSettingAdapter(Context context, JSONArray resultSet) {
        init(context, ObjectFactory.getSettingGroups(resultSet));
    }

    private void init(Context context, ArrayList<SettingsGroup> settingGroups) {

        // A null context falls back to the application context, which the inflater, the error
        // alert and the toast all use.
        if (context != null) {
            mContext = context;
        } else {
            mContext = FFXStreetStyleApp.getInstance().getApplicationContext();
        }

        mLayoutInflator = LayoutInflater.from(mContext);

        if (settingGroups != null) {
            // Groups are copied into this adapter's own list, and a null list leaves it empty.
            mSettingGroups.addAll(settingGroups);
        }

    }

    @Override
    public int getCount() {
        int size = 0;

        if (mSettingGroups != null) {
            size = mSettingGroups.size();
        }

        return size;
    }

    @Override
    public SettingsGroup getItem(int position) {
        SettingsGroup settingGroup = null;

        // Only 0 through size-1 return a group; any other position gives null, and getView then
        // returns the view without binding it.
        if (position >= 0 && position < mSettingGroups.size()) {
            settingGroup = mSettingGroups.get(position);
        }

        return settingGroup;
    }

    public void addSettingGroups(ArrayList<SettingsGroup> item, boolean notifyImmediatly) {
        // A null list is ignored and no refresh is sent, whatever notifyImmediatly says.
        if (item != null) {
            mSettingGroups.addAll(item);
            if (notifyImmediatly) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        SettingsGroup settingsGroup = null;

        if (view == null) {
            viewHolder = new ViewHolder();

            if (mLayoutInflator == null) {
                return view;
            }

            // Inflating against the parent with attachToRoot false keeps the parent's layout
            // params while leaving it to the list view to attach the row.
            view = mLayoutInflator.inflate(R.layout.adapter_settings_group, viewGroup, false);
            viewHolder.mSettingGroupTitleTV = (TextView) view.findViewById(R.id.setting_group_tv);
            viewHolder.mSettingContentAreaLL = (LinearLayout) view.findViewById(R.id.settings_ll);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        settingsGroup = getItem(position);

        if (settingsGroup != null) {

            if (viewHolder.mSettingGroupTitleTV != null) {
                viewHolder.mSettingGroupTitleTV.setText(settingsGroup.getLocalizedName());
            }

            if (viewHolder.mSettingContentAreaLL != null) {

                // The inner area is emptied on every bind; a recycled group row would otherwise
                // keep the previous group's switch rows and add new ones after them.
                viewHolder.mSettingContentAreaLL.removeAllViews();

                ArrayList<Setting> settings = settingsGroup.getSettings();

                if (settings != null) {
                    Iterator<Setting> iter = settings.iterator();
                    while (iter.hasNext()) {
                        Setting setting = iter.next();
                        if (setting != null) {

                            if (mLayoutInflator == null) {
                                return view;
                            }


                            // A fresh setting row is inflated for every setting on every bind, so
                            // no setting row view is ever reused.
                            RelativeLayout settingItemRL = (RelativeLayout) mLayoutInflator.inflate(
                                    R.layout.adapter_settings_item, viewGroup, false);

                            TextView settingNameTV = (TextView) settingItemRL.findViewById(R.id.setting_name_tv);

                            Switch settingSwitcher = (Switch) settingItemRL.findViewById(R.id.notification_switch);

                            // A missing localized name is shown as an empty string.
                            if (settingNameTV != null) {
                                String localizedSettingName = setting.getLocalizedName();
                                if (localizedSettingName == null) {
                                    localizedSettingName = "";
                                }
                                settingNameTV.setText(localizedSettingName);
                            }

                            if (settingSwitcher != null) {

                                // The switch gets its checked state while no listener is attached,
                                // so setting the initial value does not fire an update request;
                                // the listener for this setting is added afterward.
                                settingSwitcher.setOnCheckedChangeListener(null);

                                settingSwitcher.setChecked(setting.isEnable());

                                settingSwitcher.setOnCheckedChangeListener(new SwitchListener(setting));

                                // A setting row is added only when its layout contains the switch;
                                // otherwise that setting is not shown.
                                viewHolder.mSettingContentAreaLL.addView(settingItemRL);
                            }
                        }
                    }
                }
            }


        }

        return view;
    }

    private static class ViewHolder {
        private LinearLayout mSettingContentAreaLL;
        private TextView mSettingGroupTitleTV;
    }

    public void loadNotificationSettings() {
        mNotificationSettingsRequest.start();
    }

    private final FFXAsyncRequest mNotificationSettingsRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

        @Override
        public void onResult(JSONObject result) {

            // The total comes from the response's metadata, not from the number of groups parsed.
            setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(result));

            // Parsed groups are appended to any already held and the list is refreshed at once.
            addSettingGroups(ObjectFactory.getSettingGroups(FFXApiResultHelper.getResultSet(result)), true);
        }

        @Override
        public void onError(ApiError error) {

            // On error only an alert is shown; groups already in the list stay as they were.
            if (mContext!=null){
                FFXDialogs.showAlert(mContext, mContext.getResources().getString(R.string.information), mContext.getResources()
                        .getString(R.string.service_ffx_not_available),false);
            }
        }

        @Override
        public JSONObject doInBackground() {
            return FFXApiRequests.getNotificationSettings(false);
        }

        @Override
        public void before() {
        }

        @Override
        public void after() {
            // Dismisses any loading dialog and passes the current group count to the base
            // adapter's listener.
            FFXDialogs.stopLoadingDialog();
            if (adapterListener != null) {
                adapterListener.onItemsLoaded(getCount());
            }

        }
    });

    /**
     * Empties the group list; the view refreshes only when notifyDataSetChanged is true.
     */
    public void clear(boolean notifyDataSetChanged) {
        mSettingGroups.clear();
        if (notifyDataSetChanged){
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the one Setting its switch controls and starts a separate update request for each
     * toggle.
     */
    private class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        private Setting mSetting;

        public SwitchListener(Setting setting) {
            mSetting = setting;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {

            if (mContext!=null&&mSetting!=null){

                // The local Setting takes the new state before the request runs, so a redraw
                // during the request already shows it.
                mSetting.setEnable(isChecked);

                FFXAsyncRequest settingCallbackTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

                    @Override
                    public void onResult(JSONObject result) {

                        // The analytics label joins the new state and the setting id; for example,
                        // turning off setting 12 sends "disabled_settingId_12".
                        String prefix = "enabled";
                        if (!isChecked){
                            prefix = "disabled";
                        }

                        if(mSetting != null){
                            GoogleAnalyticsTasks.trackPreferences("Notifications",prefix+"_settingId_"+mSetting.getId());
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (mContext != null){
                            Toast.makeText(mContext, "Due to an error your change was not stored globally. Please try again later.", Toast.LENGTH_LONG).show();
                        }

                        // revert the local change
                        if (mSetting != null){
                            // Restores the state from before the toggle and redraws; getView then
                            // sets the switch from the restored value while no listener is
                            // attached, so the revert sends no new request.
                            mSetting.setEnable(!isChecked);
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public JSONObject doInBackground() {
                        if (mSetting != null){
                            // Sends the setting's id and the captured isChecked value; with no
                            // setting the request has no body and returns null.
                            return FFXApiRequests.updateNotificationSetting(mSetting.getId(),isChecked);
                        }
                        return null;
                    }

                    @Override
                    public void before() {
                    }

                    @Override
                    public void after() {
                    }
                });

                settingCallbackTask.start();
            }
        }
    }
}
