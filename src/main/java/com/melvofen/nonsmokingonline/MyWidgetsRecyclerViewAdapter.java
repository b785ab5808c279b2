/*
 * Binds a list of placed home-screen widgets into rows that show each widget's label, an icon
 * chosen by its provider class, and a summary of its saved colour and opacity settings. Two
 * parallel lists, widget ids and provider infos, are matched by position. onBindViewHolder reads
 * both, then hands off to showWidgetIcon, keyed on the provider class, and getWidgetMessage, keyed
 * on the configuration activity class. Colour names come from matching the stored colour pair
 * against ShareActivity's colour list, and tapping a row passes the view, provider info and widget
 * id to the listener.
 */
package com.melvofen.nonsmokingonline;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AppWidgetProviderInfo}.
 */
public class MyWidgetsRecyclerViewAdapter extends RecyclerView.Adapter<MyWidgetsRecyclerViewAdapter.ViewHolder> {

    /**
     * Widget ids, aligned by position with mValues; its size alone sets the row count, so mValues
     * must hold at least as many entries.
     */
    private List<Integer> mIds = new ArrayList<>();
    /**
     * Provider info for each widget, at the same position as its id in mIds.
     */
    private List<AppWidgetProviderInfo> mValues = new ArrayList<>();
    /**
     * May be null, in which case taps on rows do nothing.
     */
    private final OnWidgetItemListInteractionListener listener;

    public MyWidgetsRecyclerViewAdapter(OnWidgetItemListInteractionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Swaps in both lists by reference without notifying observers, so the caller has to request a
     * redraw; the two lists must have the same order and length.
     */
    public void setAdapterData(List<Integer> ids, List<AppWidgetProviderInfo> items) {
        mIds = ids;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_widget_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Context context = holder.mView.getContext();
        // The position indexes both lists, and the id then selects per-widget preferences and
        // stored entries in the helpers below.
        final int widgetId = mIds.get(position);

        holder.mParentLayout.setVisibility(View.VISIBLE);

        // Get the widget provider info
        holder.mItem = mValues.get(position);

        String title;
        // AppWidgetProviderInfo.loadLabel exists only from Lollipop on, so older releases read the
        // label field directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            title = holder.mItem.label;
        } else {
            title = holder.mItem.loadLabel(context.getPackageManager());
        }

        holder.mTitleText.setText(title);

        // The icon is chosen by the provider class, while the message is chosen by the
        // configuration activity class of the same widget.
        showWidgetIcon(context, holder.mItem.provider, holder.mTypeImage, widgetId);

        holder.mMessageText.setText(getWidgetMessage(context, holder.mItem.configure, widgetId));

        // widgetId is captured at bind time, but mItem is read from the holder when the click
        // happens.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the listener that an item has been selected.
                    listener.onListFragmentInteraction(v, holder.mItem, widgetId);
                }
            }
        });
    }

    /**
     * Picks the row icon by the widget's provider class name. Achievement widgets get a star for
     * the level of the highest amount-based achievement, custom achievement widgets get a star for
     * the stored entry's amount, and total and plus-one widgets get fixed images. Any other
     * provider gets resource 0, which leaves the view with no image.
     */
    private void showWidgetIcon(Context context, ComponentName componentName, ImageView typeImage, int widgetId) {
        if (isTypeOfClass(componentName, WidgetAchievementBigProvider.class)
                || isTypeOfClass(componentName, WidgetAchievementMediumProvider.class)) {
            AchievementBase achievement = ShareActivity.getHighestAmountBasedAchievement();
            if (achievement != null) {
                switch (achievement.getLevel()) {
                    case Bronze:
                        typeImage.setImageResource(R.drawable.bronze_star_savings_big);
                        break;
                    case Silver:
                        typeImage.setImageResource(R.drawable.silver_star_savings_big);
                        break;
                    case Gold:
                        typeImage.setImageResource(R.drawable.gold_star_savings_big);
                        break;
                }
            } else {
                // When no achievement is returned, the app logo is shown instead.
                typeImage.setImageResource(R.drawable.launcher_logo);
            }
        } else if (isTypeOfClass(componentName, WidgetCustomAchievementProvider.class)) {
            // The widget id leads to the stored database id, which selects the custom achievement
            // entry to rate.
            String databaseId = CustomAchievementWidgetConfigActivity.loadDatabaseIdPref(context, widgetId);
            CustomAchievementsDbHelper customAchievementsDbHelper  = CustomAchievementsDbHelper.getInstance(context);
            CustomAchievementData customAchievement = customAchievementsDbHelper.readEntry(databaseId);
            if (customAchievement != null) {
                // Thresholds are checked upward: below silver gives bronze, below gold gives
                // silver, and anything else gives gold, so an amount equal to a threshold counts
                // as the higher level.
                if (customAchievement.amount < AchievementCustom.THRESHOLD_SILVER) {
                    typeImage.setImageResource(R.drawable.bronze_star_custom_big);
                } else if (customAchievement.amount < AchievementCustom.THRESHOLD_GOLD) {
                    typeImage.setImageResource(R.drawable.silver_star_custom_big);
                } else {
                    typeImage.setImageResource(R.drawable.gold_star_custom_big);
                }
            } else {
                // Without a readable entry, the app logo is shown.
                typeImage.setImageResource(R.drawable.launcher_logo);
            }
        } else if (isTypeOfClass(componentName, WidgetTotalAmountVerticalProvider.class)
                || isTypeOfClass(componentName, WidgetTotalAmountHorizontalProvider.class)) {
            typeImage.setImageResource(R.drawable.widget_savings);
        } else if (isTypeOfClass(componentName, WidgetPlusOneSmallProvider.class)) {
            typeImage.setImageResource(R.drawable.savings_plus_one);
        } else {
            typeImage.setImageResource(0);
        }
    }

    /**
     * Builds the row text from the configuration activity named in the provider info: the colour
     * name, then the description and formatted amount for custom achievements, then opacity as a
     * percentage. Returns an empty string for other activities, for a null component, or for a
     * custom widget whose entry cannot be read.
     */
    private String getWidgetMessage(Context context, ComponentName componentName, int widgetId) {
        if (isTypeOfClass(componentName, AchievementBigWidgetConfigActivity.class)) {
            Pair<Integer, Integer> colorPair = AchievementBigWidgetConfigActivity.loadDatabaseColorPrefStatic(context, widgetId);
            String colorText = getColorTextForPair(context, colorPair);

            // Opacity is stored on a 0 to 255 scale, and multiplying by 100 before dividing by 255
            // turns 255 into 100 and 0 into 0.
            String message = colorText + "\n"
                    + context.getResources().getString(R.string.widget_config_seekbar_opacity_header)
                    + ": " + AchievementBigWidgetConfigActivity.loadDatabaseOpacityStatic(context, widgetId) * 100 / 255 + "%";

            return message;
        } else if (isTypeOfClass(componentName, AchievementMediumWidgetConfigActivity.class)) {
            Pair<Integer, Integer> colorPair = AchievementMediumWidgetConfigActivity.loadDatabaseColorPrefStatic(context, widgetId);
            String colorText = getColorTextForPair(context, colorPair);

            String message = colorText + "\n"
                    + context.getResources().getString(R.string.widget_config_seekbar_opacity_header)
                    + ": " + AchievementMediumWidgetConfigActivity.loadDatabaseOpacityStatic(context, widgetId) * 100 / 255 + "%";

            return message;
        } else if (isTypeOfClass(componentName, CustomAchievementWidgetConfigActivity.class)) {
            Pair<Integer, Integer> colorPair = CustomAchievementWidgetConfigActivity.loadDatabaseColorPrefStatic(context, widgetId);

            String databaseId = CustomAchievementWidgetConfigActivity.loadDatabaseIdPref(context, widgetId);
            CustomAchievementsDbHelper customAchievementsDbHelper  = CustomAchievementsDbHelper.getInstance(context);
            CustomAchievementData customAchievement = customAchievementsDbHelper.readEntry(databaseId);
            if (customAchievement != null) {
                String colorText = getColorTextForPair(context, colorPair);

                String message = colorText + "\n"
                        + customAchievement.description + " / "
                        + StringFormatHelper.formatCurrencyValue(customAchievement.amount)
                        + "\n" + context.getResources().getString(R.string.widget_config_seekbar_opacity_header)
                        + ": " + CustomAchievementWidgetConfigActivity.loadDatabaseOpacityStatic(context, widgetId) * 100 / 255 + "%";

                return message;
            }
        }

        return "";
    }

    /**
     * Rebuilds the full colour list on each call from ShareActivity's supported pairs plus the
     * inserted transparent pairs, and reads the first TRANSPARENT_COLORS_COUNT positions as
     * transparent. A higher index is shifted down by that count to name a supported pair, so with
     * a count of N, index N+1 gives supported entry 1. If nothing matches, the result is an empty
     * string.
     */
    private String getColorTextForPair(Context context, Pair<Integer,Integer> colorPair) {
        ArrayList<Pair<Integer, Integer>> colorPairs = ShareActivity.createSupportedColorPairs(context);
        ShareActivity.insertTransparentColorPairs(colorPairs);
        int colorIndex = findIndexOfColorPair(colorPairs, colorPair);

        if (colorIndex >= 0) {
            if (colorIndex < ShareActivity.TRANSPARENT_COLORS_COUNT) {
                // TRANSPARENT
                return ShareActivity.getTextForTransparentColor(context, colorIndex);
            } else {
                return ShareActivity.getTextForSupportedColorPairs(context, colorIndex - ShareActivity.TRANSPARENT_COLORS_COUNT);
            }
        }

        return "";
    }

    /**
     * Does the same lookup for a single background colour: position 0 is the one transparent pair,
     * and later positions shift down by one into the supported list.
     */
    private String getColorTextForSingleColor(Context context, int color) {
        ArrayList<Pair<Integer, Integer>> colorPairs = ShareActivity.createSupportedColorPairs(context);
        ShareActivity.insertSingleTransparentColorPair(colorPairs);
        // Matches only the second element of each pair and takes the first hit.
        int colorIndex = findIndexOfBackgroundColor(colorPairs, color);

        if (colorIndex >= 0) {
            if (colorIndex == 0) {
                // TRANSPARENT
                return ShareActivity.getBackgroundTextForTransparentColor(context);
            } else {
                return ShareActivity.getBackgroundTextForSupportedColorPairs(context, colorIndex - 1);
            }
        }

        return "";
    }

    /**
     * Linear search that compares both elements with equals, so Integer values match by value;
     * returns the first matching index, or -1. The elements of both pairs must be non-null.
     */
    private int findIndexOfColorPair(ArrayList<Pair<Integer, Integer>> colorPairs, Pair<Integer, Integer> colorPair) {
        for (int i = 0; i < colorPairs.size(); i++) {
            Pair<Integer, Integer> pair = colorPairs.get(i);
            if (pair.first.equals(colorPair.first)
                    && pair.second.equals(colorPair.second)) {
                return i;
            }
        }

        return -1;
    }

    private int findIndexOfBackgroundColor(ArrayList<Pair<Integer, Integer>> colorPairs, int color) {
        for (int i = 0; i < colorPairs.size(); i++) {
            Pair<Integer, Integer> pair = colorPairs.get(i);
            if (pair.second.equals(color)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Compares the component's fully qualified class name with the class's binary name; a null
     * component never matches.
     */
    private boolean isTypeOfClass(ComponentName componentName, Class<?> widgetClass) {
        return componentName != null
                && componentName.getClassName().equals(widgetClass.getName());
    }

    @Override
    public int getItemCount() {
        // Counts only the ids; see mIds for the length rule.
        return mIds.size();
    }

    /**
     * Looks up the row's child views once per inflated layout so that binding skips repeated
     * findViewById calls; mItem is reassigned on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View mParentLayout;
        public final ImageView mTypeImage;
        public final TextView mTitleText;
        public final TextView mMessageText;
        public AppWidgetProviderInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mParentLayout = mView.findViewById(R.id.widget_parent_layout);
            mTypeImage = view.findViewById(R.id.widget_type_image);
            mTitleText = view.findViewById(R.id.widget_title);
            mMessageText = view.findViewById(R.id.widget_message);
        }

        @Override
        public String toString() {
            // Appends the current title in quotes to the default description.
            return super.toString() + " '" + mTitleText.getText() + "'";
        }
    }
}
