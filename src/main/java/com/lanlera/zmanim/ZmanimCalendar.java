package com.lanlera.zmanim;

import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;

import java.util.Date;

/**
 * The zmanim of one place and day, under the names the reminders and widgets use. The
 * "Alternative" times are those of the opinion that counts dawn as 72 minutes and the MGA day
 * from 16.1 degrees.
 */
public class ZmanimCalendar extends ComplexZmanimCalendar {
    public ZmanimCalendar(GeoLocation location) {
        super(location);
    }

    public Date getShacharit() { return getSunrise(); }

    public Date getMincha() { return getMinchaKetana(); }

    public Date getElevationSunset() { return getElevationAdjustedSunset(); }

    public Date getFastStart() { return getAlosHashachar(); }

    public Date getSofZmanShmaMga() { return getSofZmanShmaMGA(); }

    public Date getSofZmanTfilaMga() { return getSofZmanTfilaMGA(); }

    public Date getSofZmanShmaGra() { return getSofZmanShmaGRA(); }

    public Date getSofZmanTfilaGra() { return getSofZmanTfilaGRA(); }

    public Date getTzaisRabbeinuTam() { return getTzais72(); }

    public Date getAlternativeAlosHashachar() { return getAlos72(); }

    public Date getAlternativeMisheyakir() { return getMisheyakir11Point5Degrees(); }

    public Date getAlternativeSofZmanShmaMga() { return getSofZmanShmaMGA16Point1Degrees(); }

    public Date getAlternativeSofZmanTfilaMga() { return getSofZmanTfilaMGA16Point1Degrees(); }
}
