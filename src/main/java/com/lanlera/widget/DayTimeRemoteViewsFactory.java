/*
 * Builds the rows of a home-screen list widget that shows Jewish calendar details and the day's
 * times for coordinates saved in UserPreferences. The constructor stores the widget id and
 * coordinates. onDataSetChanged calls loadRows, which clears and refills the shared rows list with
 * label/value pairs; getCount and getViewAt then read that list. Each row is shown only if its
 * per-widget switch is set in the "DayTimeWidget" preferences. Calendar helpers step a DateCursor
 * set to Israel forward a day at a time, and time helpers format HH:mm values shifted by minute
 * offsets from the remote config JSON.
 */
package com.lanlera.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lanlera.R;
import com.kosherjava.zmanim.AstronomicalCalendar;
import com.lanlera.zmanim.ZmanimCalendar;
import com.lanlera.zmanim.calendar.JewishDateFormatter;
import com.lanlera.zmanim.calendar.DateCursor;
import com.kosherjava.zmanim.util.GeoLocation;
import com.lanlera.reminders.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DayTimeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Each entry is {label, value}; loadRows rebuilds it and getCount and getViewAt read it. A
     * value can be null when a weekly lookup finds nothing.
     */
    private List<String[]> rows;
    private Context context = null;
    /**
     * Only latitude and longitude are used; every GeoLocation in this class is built from them.
     */
    private Location location;
    /**
     * Part of every isItemEnabled key, so each widget instance keeps its own choice of rows.
     */
    private int appWidgetId;

    DayTimeRemoteViewsFactory(Context context, Intent intent) {
        rows = new ArrayList<String[]>();
        this.context = context;
        location = new Location("My Location");
        // Bundle.getInt returns 0 when the extra is absent, so such a widget reads the switches
        // stored under id 0.
        appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        UserPreferences userPreferences = new UserPreferences(context);
        location.setLatitude(userPreferences.getLatitude());
        location.setLongitude(userPreferences.getLongitude());
    }

    /**
     * Shifting through Calendar carries hour and day rollover, so 23:50 plus 22 gives 00:12, and a
     * negative value moves the time earlier.
     */
    private String formatTime(long timeInMilliseconds, long minutesToAdd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMilliseconds);
        calendar.add(Calendar.MINUTE, (int)minutesToAdd);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        return sdf.format(calendar.getTime());
    }

    /**
     * Uses the DateCursor as constructed, with no date set on it, so only that single day's page
     * is formatted.
     */
    private String getDafYomi() {
        JewishDateFormatter jewishDateFormatter = new JewishDateFormatter();
        DateCursor dateCursor = new DateCursor();
        jewishDateFormatter.setHebrewFormat(true);
        jewishDateFormatter.setUseGeresh(true);
        jewishDateFormatter.setUseLongYears(false);
        dateCursor.setInIsrael(true);

        return jewishDateFormatter.formatDafYomi(dateCursor.getDafYomi());
    }

    private String getParasha() {
        JewishDateFormatter jewishDateFormatter = new JewishDateFormatter();
        DateCursor dateCursor = new DateCursor();
        Calendar calendar = Calendar.getInstance();
        jewishDateFormatter.setHebrewFormat(true);
        jewishDateFormatter.setUseGeresh(true);
        jewishDateFormatter.setUseLongYears(false);
        dateCursor.setInIsrael(true);

        // The check is skipped when i is 0, and the calendar moves one day per pass, so only days
        // one to seven after the starting date are tested. The first day whose parsha index is not
        // -1 wins, and null means none was found.
        for ( int i = 0 ; i < 8 ; i++ ) {
            if( dateCursor.getParshaIndex() != -1 && i != 0) {
                return jewishDateFormatter.formatParsha(dateCursor);
            }

            calendar.add(Calendar.DATE, 1);
            dateCursor.setDate(calendar);
        }

        return null;
    }

    /**
     * Returns the minutes that getShabbatStart and the festival-eve row subtract from sunset.
     * Exact city names from preferences are tried first, then a coordinate box, then a default of
     * 25.
     */
    private int getCandleOffset() {

        UserPreferences userPreferences = new UserPreferences(context);
        int candleOffset;

        if ( userPreferences.getCityName().equals("ירושלים") || userPreferences.getCityName().equals("פתח תקווה")  ) { // Jerusalem or Petach Tikva
            candleOffset = 37;
        } else if ( userPreferences.getCityName().equals("צפת") || userPreferences.getCityName().equals("טבריה") || userPreferences.getCityName().equals("חיפה") ) { // Tzfat, Tiberias, or Haifa
            candleOffset = 25;
        } else if ( userPreferences.getCityName().equals("באר שבע") || userPreferences.getCityName().equals("אשדוד") ) { // Beer Sheva or Ashdod
            candleOffset = 17;
        } else if ( userPreferences.getCityName().equals("רעננה") ) { // Raanana
            candleOffset = 15;
        } else if ( ( location.getLongitude() > 34.461262940608364 && location.getLongitude() < 35.2408 ) && ( location.getLatitude() > 31.83538 && location.getLatitude() < 32.263563983577995 ) ) {
            candleOffset = 21;
        } else {
            candleOffset = 25;
        }

        return candleOffset;
    }

    /**
     * Long format is set here; loadRows treats an empty result as no omer row.
     */
    private String getOmer() {
        JewishDateFormatter jewishDateFormatter = new JewishDateFormatter();
        DateCursor dateCursor = new DateCursor();
        jewishDateFormatter.setHebrewFormat(true);
        jewishDateFormatter.setUseGeresh(true);
        jewishDateFormatter.setUseLongYears(false);
        jewishDateFormatter.setLongFormat(true);
        dateCursor.setInIsrael(true);

        return jewishDateFormatter.formatOmer(dateCursor);
    }

    private String getShabbatEnd(ZmanimCalendar zmanimCalendar) {
        Calendar calendar = Calendar.getInstance();
        // Only the given calendar's time is read; the times themselves come from a fresh
        // ZmanimCalendar built at the stored location in the device's default time zone.
        calendar.setTimeInMillis(zmanimCalendar.getCalendar().getTimeInMillis());

        TimeZone tz = TimeZone.getDefault();
        GeoLocation geoLocation = new GeoLocation("Jerusalem", location.getLatitude(), location.getLongitude(),
                0, tz);
        zmanimCalendar = new ZmanimCalendar(geoLocation);

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);

        // The day name is formatted in English so that this comparison works under any device
        // locale. Shabbat ends on Saturday: if today is Saturday, today is used, and otherwise the
        // loop takes at most 6 steps.
        while ( !sdf.format(calendar.getTime()).equals("Saturday") ) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        zmanimCalendar.setCalendar(calendar);
        Date shabbatEnd = zmanimCalendar.getTzais();
        // Date normalises minute values past 59, so 19:45 plus 22 becomes 20:07.
        shabbatEnd.setMinutes(shabbatEnd.getMinutes() + 22);
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(shabbatEnd);
    }

    /**
     * Walks forward to Friday, using today if it is Friday, and returns that day's sunset minus
     * getCandleOffset.
     */
    private String getShabbatStart(ZmanimCalendar zmanimCalendar) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(zmanimCalendar.getCalendar().getTimeInMillis());

        TimeZone tz = TimeZone.getDefault();
        GeoLocation geoLocation = new GeoLocation("Jerusalem", location.getLatitude(), location.getLongitude(),
                0, tz);
        AstronomicalCalendar ac = new ZmanimCalendar(geoLocation);

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);

        // Day names are formatted in English so the match works under any device locale; at most
        // six steps are needed.
        while ( !sdf.format(calendar.getTime()).equals("Friday") ) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        if ( location == null ) {
            location = new Location("My location");
            location.setLatitude(ac.getGeoLocation().getLatitude());
            location.setLongitude(ac.getGeoLocation().getLongitude());
        }

        ac.setCalendar(calendar);
        Date shabbatStart = ac.getSunset();
        // With sunset at 18:40 and an offset of 37, this gives 18:03.
        shabbatStart.setMinutes(shabbatStart.getMinutes() - getCandleOffset());
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(shabbatStart);
    }

    private String getFastToday() {
        JewishDateFormatter jewishDateFormatter = new JewishDateFormatter();
        DateCursor dateCursor = new DateCursor();
        Calendar calendar = Calendar.getInstance();
        jewishDateFormatter.setHebrewFormat(true);
        jewishDateFormatter.setUseGeresh(true);
        jewishDateFormatter.setUseLongYears(false);
        jewishDateFormatter.setLongFormat(true);
        dateCursor.setInIsrael(true);

        // Unlike getParasha, the check runs before the first step, so today and the next six days
        // are tested.
        for ( int i = 0 ; i < 7 ; i++ ) {
            if( dateCursor.isFastDay() ) {
                return jewishDateFormatter.formatYomTov(dateCursor);
            }

            calendar.add(Calendar.DATE, 1);
            dateCursor.setDate(calendar);

        }
        return null;
    }

    /**
     * Takes its start from the given calendar's time, then checks up to seven days for one whose
     * yom tov index is not -1 and returns that day's tzais plus 22 minutes, or null.
     */
    private String getFastEnd(ZmanimCalendar zmanimCalendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        DateCursor dateCursor = new DateCursor();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(zmanimCalendar.getCalendar().getTimeInMillis());
        dateCursor.setInIsrael(true);

        TimeZone tz = TimeZone.getDefault();
        GeoLocation geoLocation = new GeoLocation("Jerusalem", location.getLatitude(), location.getLongitude(),
                0, tz);
        zmanimCalendar = new ZmanimCalendar(geoLocation);

        for ( int i = 0 ; i < 7 ; i++ ) {

            if ( dateCursor.getYomTovIndex() != -1 ) {
                zmanimCalendar.setCalendar(calendar);
                Date fastEnd = zmanimCalendar.getTzais();
                fastEnd.setMinutes(fastEnd.getMinutes() + 22);
                return sdf.format(fastEnd);
            }

            calendar.add(Calendar.DATE, 1);
            dateCursor.setDate(calendar);
        }
        return null;
    }

    /**
     * The first day in the coming week that is a fast day (fast) or yom tov, as getFastToday and
     * getHolidayToday find it; with last, the festival's last day, as Rosh Hashana has two.
     */
    private Calendar getEventDay(boolean fast, boolean last) {
        DateCursor dateCursor = new DateCursor();
        Calendar calendar = Calendar.getInstance();
        dateCursor.setInIsrael(true);

        // Advances one day at a time until the cursor is on a matching day. loadRows calls this
        // only after getHolidayToday or getFastToday has found such a day within the week.
        while ( !(fast ? dateCursor.isFastDay() : dateCursor.isYomTov()) ) {
            calendar.add(Calendar.DATE, 1);
            dateCursor.setDate(calendar);
        }
        // forward moves only the cursor; the calendar follows only while last is set and the next
        // day is still yom tov. For a two-day festival the calendar moves from day one to day two
        // and stops when day three is not yom tov. With last false the body never runs.
        for ( dateCursor.forward(); last && dateCursor.isYomTov(); dateCursor.forward() ) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar;
    }

    /**
     * Checks today and the next six days. loadRows calls it twice, once to test and once for the
     * value, and each call repeats the scan.
     */
    private String getHolidayToday() {
        JewishDateFormatter jewishDateFormatter = new JewishDateFormatter();
        DateCursor dateCursor = new DateCursor();
        Calendar calendar = Calendar.getInstance();
        jewishDateFormatter.setHebrewFormat(true);
        jewishDateFormatter.setUseGeresh(true);
        jewishDateFormatter.setUseLongYears(false);
        jewishDateFormatter.setLongFormat(true);
        dateCursor.setInIsrael(true);

        for ( int i = 0; i < 7 ; i++ ) {
            if ( dateCursor.isYomTov() ) {
                return jewishDateFormatter.formatYomTov(dateCursor);
            }

            calendar.add(Calendar.DATE, 1);
            dateCursor.setDate(calendar);
        }

        return null;
    }

    /**
     * Rows are appended in a fixed order, and each of item numbers 1 to 21 gates one block.
     * offsets.getInt throws JSONException when a key is missing, which stops the build with only
     * the earlier rows in place.
     */
    private void loadRows() throws JSONException {
        final TimeZone tz = TimeZone.getDefault();
        GeoLocation geoLocation = new GeoLocation("Jerusalem", location.getLatitude(), location.getLongitude(),
                0, tz);
        ZmanimCalendar zmanimCalendar = new ZmanimCalendar(geoLocation);
        JSONObject offsets = new UserPreferences(context).getRemoteConfig();
        String dayTimeOpinion = new UserPreferences(context).getDayTimeOpinion();

        // Clearing first keeps repeated refreshes from adding duplicate rows.
        rows.clear();

        if (isItemEnabled(1)) rows.add(new String[]{"פרשת השבוע: ", getParasha()});

        if (isItemEnabled(2)) {
            // Both Shabbat rows share switch 2.
            rows.add(new String[]{"כניסת שבת: ", getShabbatStart(zmanimCalendar)});
            rows.add(new String[]{"יציאת שבת: ", getShabbatEnd(zmanimCalendar)});
        }

        if (isItemEnabled(3)) rows.add(new String[]{"דף יומי: ", getDafYomi()});

        // A yom tov within the week takes precedence, so the fast rows appear only when none is
        // found. Switch 4 gates the name rows, and switch 5 gates the time rows under them.
        if (getHolidayToday() != null && isItemEnabled(4)) {
            rows.add(new String[]{"השבוע חל יום טוב: ", getHolidayToday()});

            if (isItemEnabled(5)) {
                // The festival's own times: candle lighting on its eve, and tzais plus 22 minutes
                // on its last day.
                ZmanimCalendar eve = new ZmanimCalendar(geoLocation);
                eve.setCalendar(getEventDay(false, false));
                // Moves to the day before the first yom tov day, whose sunset less the candle
                // offset gives the start time.
                eve.getCalendar().add(Calendar.DATE, -1);
                ZmanimCalendar lastDay = new ZmanimCalendar(geoLocation);
                lastDay.setCalendar(getEventDay(false, true));
                rows.add(new String[]{"כניסת החג: ", formatTime(eve.getSunset().getTime(), -getCandleOffset())});
                rows.add(new String[]{"יציאת החג: ", formatTime(lastDay.getTzais().getTime(), 22)});
            }
        } else if ( getFastToday() != null && isItemEnabled(4) ) {
            rows.add(new String[]{"השבוע מתקיים צום: ", getFastToday()});

            if (isItemEnabled(5)) {
                // Times of the fast's own day. This fast starts at sunset on its eve, with no
                // shift. Other fasts use getFastStart plus 5 minutes.
                ZmanimCalendar fastDay = new ZmanimCalendar(geoLocation);
                fastDay.setCalendar(getEventDay(true, false));
                if (getFastToday().equals("תשעה באב")) {
                    fastDay.getCalendar().add(Calendar.DATE, -1);
                    rows.add(new String[]{"כניסת הצום: ", formatTime(fastDay.getSunset().getTime(), 0)});
                } else {
                    rows.add(new String[]{"כניסת הצום: ", formatTime(fastDay.getFastStart().getTime(), 5)});
                }

                // The end time comes from getFastEnd's own scan from zmanimCalendar's date, not
                // from fastDay.
                rows.add(new String[]{"צאת הצום: ", getFastEnd(zmanimCalendar)});
            }
        }

        // An empty omer string means no count today, so no row is added.
        if (!getOmer().equals("") && isItemEnabled(6))
            rows.add(new String[]{"ספירת העומר: ", getOmer()});

        if (isItemEnabled(7)) {
            // The opinion string picks alternative methods for items 7, 8, 10 and 12; all other
            // times use one method whatever the opinion.
            if ( dayTimeOpinion.equals("הרב זלמן מלמד") ) {
                // Every time row adds the minute offset stored under its own key in the remote
                // config.
                rows.add(new String[]{"עלות השחר: ", formatTime(zmanimCalendar.getAlternativeAlosHashachar().getTime(), offsets.getInt("עלות השחר"))});
            } else {
                rows.add(new String[]{"עלות השחר: ", formatTime(zmanimCalendar.getAlosHashachar().getTime(), offsets.getInt("עלות השחר"))});
            }
        }

        if (isItemEnabled(8)) {
            if (dayTimeOpinion.equals("הרב זלמן מלמד")) {
                rows.add(new String[]{"זמן טלית ותפילין: ",
                        formatTime(zmanimCalendar.getAlternativeMisheyakir().getTime(), offsets.getInt("זמן טלית ותפילין"))});
            } else {
                rows.add(new String[]{"זמן טלית ותפילין: ",
                        formatTime(zmanimCalendar.getMisheyakir10Point2Degrees().getTime(), offsets.getInt("זמן טלית ותפילין"))});
            }
        }

        if (isItemEnabled(9))
            rows.add(new String[]{"נץ החמה: ", formatTime(zmanimCalendar.getSunrise().getTime(), offsets.getInt("נץ החמה"))});

        if (isItemEnabled(10)) {
            if (dayTimeOpinion.equals("הרב זלמן מלמד")) {
                rows.add(new String[]{"סוף זמן קראת שמע למגן אברהם: ",
                        formatTime(zmanimCalendar.getAlternativeSofZmanShmaMga().getTime(), offsets.getInt("סוף זמן קריאת שמע למגן אברהם"))});
            } else {
                rows.add(new String[]{"סוף זמן קראת שמע למגן אברהם: ",
                        formatTime(zmanimCalendar.getSofZmanShmaMga().getTime(), offsets.getInt("סוף זמן קריאת שמע למגן אברהם"))});
            }
        }

        if (isItemEnabled(11))
            rows.add(new String[]{"סוף זמן קראת שמע לגרא: ",
                    formatTime(zmanimCalendar.getSofZmanShmaGra().getTime(), offsets.getInt("סוף זמן קריאת שמע לגרא"))});

        if (isItemEnabled(12)) {
            if (dayTimeOpinion.equals("הרב זלמן מלמד")) {
                rows.add(new String[]{"סוף זמן תפילה למגן אברהם: ",
                        formatTime(zmanimCalendar.getAlternativeSofZmanTfilaMga().getTime(), offsets.getInt("סוף זמן תפילה למגן אברהם"))});
            } else {
                rows.add(new String[]{"סוף זמן תפילה למגן אברהם: ",
                        formatTime(zmanimCalendar.getSofZmanTfilaMga().getTime(), offsets.getInt("סוף זמן תפילה למגן אברהם"))});
            }
        }

        if (isItemEnabled(13))
            rows.add(new String[]{"סוף זמן תפילה לגרא: ",
                    formatTime(zmanimCalendar.getSofZmanTfilaGra().getTime(), offsets.getInt("סוף זמן תפילה לגרא"))});

        // The day row uses the shared offset minus 720 minutes. An offset of 720 leaves midday
        // unchanged, while the night row below shifts the same chatzos by the full 720 minutes, 12
        // hours later.
        if (isItemEnabled(14))
            rows.add(new String[]{"חצות היום: ", formatTime(zmanimCalendar.getChatzos().getTime(),
                    offsets.getInt("חצות היום והלילה")-720)});

        if (isItemEnabled(15))
            rows.add(new String[]{"מנחה גדולה: ",
                    formatTime(zmanimCalendar.getMinchaGedola().getTime(), offsets.getInt("מנחה גדולה"))});

        if (isItemEnabled(16))
            rows.add(new String[]{"מנחה קטנה: ",
                    formatTime(zmanimCalendar.getMinchaKetana().getTime(), offsets.getInt("מנחה קטנה"))});

        if (isItemEnabled(17))
            rows.add(new String[]{"פלג המנחה: ",
                    formatTime(zmanimCalendar.getPlagHamincha().getTime(), offsets.getInt("פלג מנחה"))});

        if (isItemEnabled(18))
            rows.add(new String[]{"שקיעת החמה: ",
                    formatTime(zmanimCalendar.getSunset().getTime(), offsets.getInt("שקיעת החמה"))});

        if (isItemEnabled(19))
            rows.add(new String[]{"צאת הכוכבים: ",
                    formatTime(zmanimCalendar.getTzais().getTime(), offsets.getInt("צאת הכוכבים"))});

        if (isItemEnabled(20))
            rows.add(new String[] {"צאת הכוכבים לריבנו תם: ",
                    formatTime(zmanimCalendar.getTzaisRabbeinuTam().getTime(), offsets.getInt("צאת הכוכבים לריבונו תם"))});

        // Uses the same key as item 14 but without the 720-minute shift.
        if (isItemEnabled(21))
            rows.add(new String[]{"חצות הלילה: ", formatTime(zmanimCalendar.getChatzos().getTime(),
                    offsets.getInt("חצות היום והלילה"))});
    }

    /**
     * For widget 5 and item 3 the key is "appWidgetNumber_5_Time3". Missing keys read as false, so
     * an unconfigured widget shows no rows.
     */
    private boolean isItemEnabled(int itemNumber) {
        return context.getSharedPreferences("DayTimeWidget", Context.MODE_PRIVATE)
                .getBoolean("appWidgetNumber_"
                        + appWidgetId
                        + "_Time"
                        + itemNumber, false);
    }

    @Override
    public int getCount() {
        // This stays 0 until onDataSetChanged has filled rows.
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // We construct a remote views item based on our widget item xml file, and set the
        // text based on the position.
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_day_time);
        // If rows shrank after the host read the count, both text views are hidden instead of
        // reading past the list.
        if ( position < rows.size() ) {
            rv.setTextViewText(R.id.text1, rows.get(position)[0]);
            rv.setTextColor(R.id.text1, Color.BLACK);
            rv.setTextViewText(R.id.text2, rows.get(position)[1]);
            rv.setTextColor(R.id.text2, Color.BLACK);
        } else {
            rv.setViewVisibility(R.id.text1, View.GONE);
            rv.setViewVisibility(R.id.text2, View.GONE);

            Log.wtf("DayTimeWidgetDataProvider", "mCollections error");
        }

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // All rows use the single widget_list_day_time layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDataSetChanged() {
        // An exception ends loadRows early and is only printed, leaving rows with whatever was
        // added before it.
        try {
            loadRows();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() { }
}
