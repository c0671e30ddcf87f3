package com.lanlera.zmanim.calendar;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * A Hebrew date that starts at today and is moved day by day. A festival (isYomTov) is a day on
 * which work is forbidden; the days of week run from 1 (Sunday) to 7 (Shabbat).
 */
public class DateCursor extends JewishCalendar {
    @Override
    public boolean isYomTov() { return isYomTovAssurBemelacha(); }

    public boolean isShabbat() { return getDayOfWeek() == Calendar.SATURDAY; }

    public boolean isWeekday() { return !isShabbat() && !isYomTov(); }

    public boolean isFastDay() { return isTaanis(); }

    public int getDayOfMonth() { return getJewishDayOfMonth(); }

    /** The day of the Omer, or -1 outside it. */
    public int getOmerDay() { return getDayOfOmer(); }

    public void forward() { forward(Calendar.DATE, 1); }

    /** Moves on to the next day that has a weekly portion. */
    public void advanceParasha() {
        do {
            forward();
        } while (!isParashaDay());
    }

    public boolean isParashaDay() { return getParshah() != Parsha.NONE; }

    public int getParshaIndex() { return isParashaDay() ? getParshah().ordinal() : -1; }

    public Date getTime() { return getGregorianCalendar().getTime(); }

    public void setFromToday(boolean inIsrael) {
        resetDate();
        setInIsrael(inIsrael);
    }

    /** Includes the modern Israeli days among the events. */
    public void setIncludeSpecials(boolean includeSpecials) { setUseModernHolidays(includeSpecials); }

    /** The index of a day's lesser event (Chanukah, Purim, an erev, a modern day), else -1. */
    public int getSpecialEventIndex() {
        return isYomTov() || isCholHamoed() || isTaanis() ? -1 : getYomTovIndex();
    }

    /** The index of the festival on a festival day, else -1. */
    public int getDayEventIndex() { return isYomTov() ? getYomTovIndex() : -1; }

    public Daf getDafYomi() { return getDafYomiBavli(); }
}
