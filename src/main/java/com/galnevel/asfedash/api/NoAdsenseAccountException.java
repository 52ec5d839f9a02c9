/*
 * Checked exception that sorts a Google JSON API error into a Reason by matching the reason
 * strings of its error entries against each Reason's code. Both constructors work out the reason
 * immediately. The one taking a GoogleJsonResponseException also keeps that exception as its
 * cause.
 */
package com.galnevel.asfedash.api;

import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class NoAdsenseAccountException extends Exception {
    private static final long serialVersionUID = -227043290037440087L;

    /**
     * Lookup from API reason string to Reason; uniqueIndex requires every reasonCode to be
     * distinct.
     */
    private static final Map<String, Reason> CODE_MAP = Maps.uniqueIndex(
            Arrays.asList(Reason.values()),
            new Function<Reason, String>() {
                @Override
                public String apply(Reason input) {
                    return input.reasonCode;
                }
            });

    private final GoogleJsonError gje;
    private final Reason reason;

    public static Reason getReason(final GoogleJsonError gje) {
        Reason reason = null;
        if (gje != null) {
            final Iterator<GoogleJsonError.ErrorInfo> itr = gje.getErrors().iterator();
            // Stops at the first error entry whose reason is known, so when several entries match,
            // their order decides the result.
            while (reason == null && itr.hasNext()) {
                final GoogleJsonError.ErrorInfo next = itr.next();
                reason = CODE_MAP.get(next.getReason());
            }
        }
        // A null error, or one with no recognised reason, is logged and classified as UNKNOWN, so
        // callers never receive null.
        if (reason == null) {
            Log.e("com.galnevel.asfedash", "Unknown failure code when processing json error: " + gje);
            reason = Reason.UNKNOWN;
        }
        return reason;
    }


    public NoAdsenseAccountException(final GoogleJsonResponseException e) {
        super(e);
        this.gje = e.getDetails();
        this.reason = getReason(this.gje);
    }

    public NoAdsenseAccountException(final GoogleJsonError gje) {
        this.gje = gje;
        this.reason = getReason(gje);
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String getMessage() {
        // Produces text such as "NoAdsenseAccountException: ACCOUNT_DISAPPROVED (...)", with the
        // raw JSON error inside the parentheses.
        return String.format("%s: %s (%s)", getClass().getSimpleName(), reason, gje);
    }

    public enum Reason {
        NO_ADSENSE_ACCOUNT("noAdSenseAccount"),
        ACCOUNT_PENDING_APPROVAL("accountPendingReview"),
        ACCOUNT_DISAPPROVED("disapprovedAccount"),
        UNKNOWN("unknown");

        private String reasonCode;

        Reason(final String reasonCode) {
            this.reasonCode = reasonCode;
        }
    }
}
