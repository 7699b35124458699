/*
 * Parses the JSON of an ad's calendar-event request into an immutable value. Missing text fields
 * become empty strings, and dates are parsed by trying two patterns in turn.
 */
package com.alviro.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calendar event as an MRAID createCalendarEvent call describes it, e.g.
 * {"description":"Sale","location":"Shop","summary":"...","start":"2014-05-01T10:00+02:00","end":"..."}.
 */
class MraidCalendarEvent {

    final String description;
    final String location;
    final String summary;
    final Date start;
    final Date end;

    private MraidCalendarEvent(String description, String location, String summary, Date start, Date end) {
        this.description = description;
        this.location = location;
        this.summary = summary;
        this.start = start;
        this.end = end;
    }

    /**
     * start is required, end optional; dates are W3C date-times with or without seconds.
     */
    static MraidCalendarEvent createFromJson(String json) throws JSONException {
        final JSONObject object = new JSONObject(json);
        // getString throws JSONException when start is missing. end is parsed only if present and
        // is otherwise left null. optString fills in an empty string for missing text.
        return new MraidCalendarEvent(object.optString("description"), object.optString("location"),
                object.optString("summary"), parseDate(object.getString("start")),
                object.has("end") ? parseDate(object.getString("end")) : null);
    }

    private static Date parseDate(String date) throws JSONException {
        // The pattern with seconds is tried first, then minutes only. A value without seconds
        // fails the first pattern and parses with the second. A fresh formatter is built each time
        // because SimpleDateFormat keeps state.
        for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX" }) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException e) {
            }
        }
        // Bad dates surface as JSONException, so callers handle bad dates and bad JSON the same
        // way.
        throw new JSONException("Invalid date: " + date);
    }
}
