/*
 * Formats Joda times with the device's locale and 12/24-hour setting through
 * android.text.format.DateFormat. The span helpers attach a colour or a typeface to a range of
 * text.
 */
package com.selterex.library.base.extensions

import android.content.Context
import android.text.Spannable
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import androidx.annotation.ColorInt
import org.joda.time.DateTime

/** The time in the device's format, e.g. "7:30 PM". */
fun formatTime(dateTime: DateTime, context: Context): String {
    // toDate keeps only the instant, and the formatter shows it in the device's default zone.
    return DateFormat.getTimeFormat(context).format(dateTime.toDate())
}

/** The date in the device's format, e.g. "12/17/26". */
fun formatDate(dateTime: DateTime, context: Context): String {
    return DateFormat.getDateFormat(context).format(dateTime.toDate())
}

/** The time, then the date on a second line. */
fun formatDateTime(dateTime: DateTime, context: Context): String {
    return formatTime(dateTime, context) + "\n" + formatDate(dateTime, context)
}

fun setForegroundColor(spannable: Spannable, @ColorInt color: Int, start: Int, end: Int) {
    // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing when text is inserted at either edge.
    // end is exclusive, so start 0 and end 8 cover the first eight characters.
    spannable.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun setFontFamily(spannable: Spannable, family: String, start: Int, end: Int) {
    spannable.setSpan(TypefaceSpan(family), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
