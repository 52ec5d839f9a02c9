/*
 * Fetches a dashboard snapshot for one OAuth bearer token by queuing a user-info request, an
 * ad-client list and eleven AdSense reports into a single batch, executing it synchronously, and
 * filling a ClientData from the per-request callbacks. The constructor builds the shared HTTP
 * transport, the AdSense and OAuth2 service clients and the analytics tracker, and shutdown closes
 * that transport. In fetchData, every failure callback appends to one shared error list. Only
 * after the whole batch finishes are those errors turned into InvalidTokenException,
 * NoAdsenseAccountException or a plain IOException. A result is returned only when no request
 * failed and ClientData reports itself valid.
 */
package com.galnevel.asfedash.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.api.client.util.Lists;
import com.google.api.services.adsense.AdSense;
import com.google.api.services.adsense.AdSenseRequestInitializer;
import com.google.api.services.adsense.model.AdClient;
import com.google.api.services.adsense.model.AdClients;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.Oauth2RequestInitializer;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Handles fetching data from the AdSense API
 */
public class AdsenseApiClient implements ApiClient {

    private static final String LOG_TAG = "AdsenseApiClient";
    /**
     * Given to both service request initializers, and also set as the key query parameter by the
     * batch initializer in fetchData.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Kept so shutdown can close it; the AdSense and OAuth2 clients are both built on this one
     * transport.
     */
    private final HttpTransport httpTransport;
    private final AdSense adsense;
    private final Oauth2 oauth2;
    private final EasyTracker tracker;

    public AdsenseApiClient(Context context) {

        // AndroidHttp picks a transport implementation suited to the device's SDK level.
        httpTransport = AndroidHttp.newCompatibleTransport();
        final JsonFactory jsonFactory = createJsonFactory();
        // The package name serves as the application name for both service clients.
        final String appName = context.getApplicationInfo().packageName;

        /* Build the AdSense API client */
        final AdSenseRequestInitializer adsenseRequestInitializer = new AdSenseRequestInitializer(API_KEY);
        // No request initializer is given here; the key and bearer token are added per request by
        // the batch initializer in fetchData.
        // The batch goes to the root URL + "batch"; the adsense.root_url property points it elsewhere.
        adsense = new AdSense.Builder(httpTransport, jsonFactory, null).setAdSenseRequestInitializer(adsenseRequestInitializer)
                .setRootUrl(System.getProperty("adsense.root_url", AdSense.DEFAULT_ROOT_URL))
                .setApplicationName(appName).build();

        /* Build the Oauth2 client */
        final Oauth2RequestInitializer oauth2RequestInitializer = new Oauth2RequestInitializer(API_KEY);
        // Uses the same transport and JSON factory as the AdSense client.
        oauth2 = new Oauth2.Builder(this.httpTransport, jsonFactory, null)
                .setOauth2RequestInitializer(oauth2RequestInitializer)
                .setApplicationName(appName).build();

        // The tracker is used only at the end of a successful fetchData, to report how long the
        // fetch took.
        tracker = EasyTracker.getInstance(context);
    }

    @Override
    public void shutdown() {

        // A failing shutdown is ignored, so callers never see an exception from this method.
        try {
            httpTransport.shutdown();
        } catch (IOException e) {
            // Do nothing
        }
    }

    /**
     * Enqueue a request
     *
     * @param request request to be queued
     * @param batch   batch to use
     * @param success success callback
     * @param failure failure callback
     * @param <T>     type of request
     * @throws IOException problem queuing the request
     */
    private final <T> void enqueue(final AbstractGoogleJsonClientRequest<T> request,
                                   BatchRequest batch,
                                   final OnSuccess<T> success,
                                   final OnFailure failure) throws IOException {

        // Adapts the two handlers to one JsonBatchCallback. Neither handler runs at queue time;
        // they are called back while the batch executes, one per response.
        request.queue(batch, new JsonBatchCallback<T>() {
            @Override
            public void onSuccess(T t, HttpHeaders responseHeaders) throws IOException {
                success.onSuccess(t, responseHeaders);
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                failure.onFailure(e, responseHeaders);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public ClientData fetchData(final String bearerToken) throws InvalidTokenException, IOException, NoAdsenseAccountException {

        // Start time for the execution-time analytics event sent after a successful fetch.
        final long execStart = System.currentTimeMillis();
        // The device's default locale, sent to most reports in its toString form, for example
        // en_US.
        final Locale locale = Locale.getDefault();
        // Shared by every failure callback. 10 is only the initial capacity, and the list grows if
        // more requests fail.
        final List<GoogleJsonError> errors = Lists.newArrayListWithCapacity(10);
        /*
         * A batch takes into account the nuance of dealing with the API KEY for each request
         */
        final BatchRequest batcher = adsense.batch(new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest request) throws IOException {
                mutateRequest(request);
            }

            // Sets the key query parameter on each request the batch initializes, replacing any
            // key already in the URL. The bearer header is added only when no Authorization header
            // is present, so one that is already set is kept.
            private void mutateRequest(HttpRequest request) {

                final GenericUrl url = request.getUrl();
                // A request without a URL gets no key but can still receive the bearer header
                // below.
                if (url != null) {
                    Log.d(LOG_TAG, "Mutating request URL with API key");
                    url.put("key", API_KEY);
                }
                if (Strings.isNullOrEmpty(request.getHeaders().getAuthorization())) {
                    Log.d(LOG_TAG, "Adding bearer token.");
                    request.getHeaders().setAuthorization("Bearer " + bearerToken);
                }
            }
        });


        /*
         * Handle the response errors adding them into a 'cache'
         */
        final OnFailure responseError = new OnFailure() {
            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {

                // Failures are only recorded here; nothing is thrown until the whole batch has
                // finished.
                errors.add(e);
            }
        };


        // Each success callback writes one field of this object while batcher.execute() runs; a
        // request that fails leaves its field untouched by this method.
        final ClientData data = new ClientData();

        /*
         * Queue the different requests
         */
        enqueue(oauth2.userinfo().v2().me().get(), batcher, new OnSuccess<Userinfo>() {
            @Override
            public void onSuccess(Userinfo userInfo, HttpHeaders responseHeaders) throws IOException {

                data.setUserData(new UserData(userInfo));
            }
        }, responseError);

        // The raw ad-client list is reduced to the ids of clients that support reporting before it
        // is stored.
        enqueue(adsense.adclients().list(), batcher, new OnSuccess<AdClients>() {
            @Override
            public void onSuccess(AdClients result, HttpHeaders responseHeaders) throws IOException {

                data.setAdClients(buildAdClientsList(result));
            }
        }, responseError);

        // today-6d through today spans seven days inclusive (six earlier days plus today),
        // matching the 7 passed to ChannelSummary. The -EARNINGS sort puts the highest-earning
        // sites first.
        enqueue(adsense.reports().generate("today-6d", "today")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setDimension(ChannelSummary.ChannelReportRow.SITE_DIMENSIONS)
                .setMetric(ChannelSummary.ChannelReportRow.METRICS)
                .setSort(ImmutableList.of("-EARNINGS")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setSiteSummary(new ChannelSummary(7, r));
            }
        }, responseError);

        // Same seven-day window and ordering as the site report, grouped by custom channel
        // instead.
        enqueue(adsense.reports().generate("today-6d", "today")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setDimension(ChannelSummary.ChannelReportRow.CUSTOM_CHANNEL_DIMENSIONS)
                .setMetric(ChannelSummary.ChannelReportRow.METRICS)
                .setSort(ImmutableList.of("-EARNINGS")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setCustomChannelSummary(new ChannelSummary(7, r));
            }
        }, responseError);

        // Like the custom-channel report but grouped by URL channel; this request and the ad-unit
        // one below set no locale.
        enqueue(adsense.reports().generate("today-6d", "today")
                .setUseTimezoneReporting(true)
                .setDimension(ChannelSummary.ChannelReportRow.URL_CHANNEL_DIMENSIONS)
                .setMetric(ChannelSummary.ChannelReportRow.METRICS)
                .setSort(ImmutableList.of("-EARNINGS")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setUrlChannelSummary(new ChannelSummary(7, r));
            }
        }, responseError);

        enqueue(adsense.reports().generate("today-6d", "today")
                .setUseTimezoneReporting(true)
                .setDimension(ChannelSummary.ChannelReportRow.AD_UNIT_DIMENSIONS)
                .setMetric(ChannelSummary.ChannelReportRow.METRICS)
                .setSort(ImmutableList.of("-EARNINGS")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setAdUnitSummary(new ChannelSummary(7, r));
            }
        }, responseError);

        // No dimensions are requested, so the response carries a single EARNINGS column, which
        // AggregateRevenueSummary reads at index 0.
        enqueue(adsense.reports().generate("startOfYear", "today")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setMetric(AggregateRevenueSummary.AGGREGATE_REVENUE_METRICS), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setYtdRevenue(new AggregateRevenueSummary(r));
            }
        }, responseError);

        // A start date of 1970-01-01 covers the whole account history, giving lifetime earnings in
        // the same single-column form as the year-to-date report.
        enqueue(adsense.reports().generate("1970-01-01", "today")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setMetric(AggregateRevenueSummary.AGGREGATE_REVENUE_METRICS), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setLifetimeRevenue(new AggregateRevenueSummary(r));
            }
        }, responseError);

        // today-14d through today is 15 days inclusive. The +DATE sort returns the rows oldest
        // first.
        enqueue(adsense.reports().generate("today-14d", "today")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setDimension(DateSummary.DateReportRow.DIMENSIONS)
                .setMetric(DateSummary.DateReportRow.METRICS)
                .setSort(ImmutableList.of("+DATE")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setLast14Days(new DateSummary(r));
            }
        }, responseError);

        // The today, yesterday, this-month and last-month reports reuse the daily-row layout of
        // the 14-day report, each with its own date window.
        enqueue(adsense.reports().generate("today", "today")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setDimension(DateSummary.DateReportRow.DIMENSIONS)
                .setMetric(DateSummary.DateReportRow.METRICS)
                .setSort(ImmutableList.of("+DATE")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setToday(new DateSummary(r));
            }
        }, responseError);

        enqueue(adsense.reports().generate("today-1d", "today-1d")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setDimension(DateSummary.DateReportRow.DIMENSIONS)
                .setMetric(DateSummary.DateReportRow.METRICS)
                .setSort(ImmutableList.of("+DATE")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setYesterday(new DateSummary(r));
            }
        }, responseError);

        enqueue(adsense.reports().generate("startOfMonth", "today")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setDimension(DateSummary.DateReportRow.DIMENSIONS)
                .setMetric(DateSummary.DateReportRow.METRICS)
                .setSort(ImmutableList.of("+DATE")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setThisMonth(new DateSummary(r));
            }
        }, responseError);

        // startOfMonth-1m through startOfMonth-1d runs from the first to the last day of the month
        // before the current one.
        enqueue(adsense.reports().generate("startOfMonth-1m", "startOfMonth-1d")
                .setUseTimezoneReporting(true)
                .setLocale(locale.toString())
                .setDimension(DateSummary.DateReportRow.DIMENSIONS)
                .setMetric(DateSummary.DateReportRow.METRICS)
                .setSort(ImmutableList.of("+DATE")), batcher, new OnSuccess<AdsenseReportsGenerateResponse>() {
            @Override
            public void onSuccess(AdsenseReportsGenerateResponse r, HttpHeaders responseHeaders) throws IOException {

                logWarnings(r);
                data.setLastMonth(new DateSummary(r));
            }
        }, responseError);

        /*
         * Fire off all the requests and wait synchronously for them to complete
         */
        Log.i(LOG_TAG, "Executing API batch.");

        // Sends the queued requests and blocks until every callback has run, so data and errors
        // are complete only after this returns. An IOException thrown here skips the error and
        // validity checks below.
        batcher.execute();

        /*
         * Stop, if there was a problem
         */
        if (!errors.isEmpty()) {
            // processErrors may throw a more specific exception; if it returns, the failure still
            // surfaces as a plain IOException.
            processErrors(bearerToken, errors);
            throw new IOException();
        }

        // Even with no recorded errors, data must pass its own isValid check before it is
        // returned.
        if (!data.isValid()) {
            Log.w(LOG_TAG, "Incomplete response: " + data.toString());
            throw new IOException();
        }

        /* Track the overall data access */
        tracker.send(MapBuilder.createEvent("network",
                "fetch_data",
                "execution_time",
                System.currentTimeMillis() - execStart)
                .build());


        // Reached only after the analytics event carrying the fetch duration in milliseconds has
        // been sent.
        return data;
    }

    /**
     * Evaluate the errors present after we make an data request
     *
     * @param bearerToken bearer token used for our Oauth2 request
     * @param errors      errors found
     * @throws InvalidTokenException       given token had problems
     * @throws NoAdsenseAccountException   no adsense account found to track
     */
    private void processErrors(String bearerToken, List<GoogleJsonError> errors) throws InvalidTokenException, NoAdsenseAccountException {

        // Only errors with HTTP status 401 are examined. An authError reason in any of them marks
        // the token for invalidation. A 401 that NoAdsenseAccountException classifies as anything
        // other than UNKNOWN is thrown at once, so it takes priority over token invalidation even
        // when an earlier error carried authError.
        Log.w(LOG_TAG, "Errors encountered: " + errors.size());
        boolean invalidateToken = false;
        for (GoogleJsonError errorResponse : errors) {
            Log.d(LOG_TAG, "RPC Error:  " + errorResponse.toString());

            // Errors with any other status code are logged above and otherwise ignored.
            if (errorResponse.getCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                // One authError reason among an error's details is enough, and later errors never
                // clear the flag.
                for (GoogleJsonError.ErrorInfo errorInfo : errorResponse.getErrors()) {

                    if ("authError".equals(errorInfo.getReason())) {
                        invalidateToken = true;
                    }
                }

                // Example: errors [401 with authError and an UNKNOWN reason, 401 with a known
                // reason] end by throwing NoAdsenseAccountException for the second error, not
                // InvalidTokenException.
                NoAdsenseAccountException.Reason reason = NoAdsenseAccountException.getReason(errorResponse);
                if (reason != NoAdsenseAccountException.Reason.UNKNOWN) {
                    throw new NoAdsenseAccountException(errorResponse);
                }
            }
        }

        // Thrown only after every error was checked and none mapped to a missing AdSense account.
        if (invalidateToken) {
            throw new InvalidTokenException(bearerToken);
        }
    }

    /**
     * Build the immutable list of accounts to report for
     *
     * @param adClients adclients
     * @return safe, immutable list of accounts
     */
    private List<String> buildAdClientsList(AdClients adClients) {

        /*
         * Filter ad clients that can be reported on
         */
        final List<String> filteredAdClients;
        // A null response, a null item list or an empty item list all give an empty immutable
        // list.
        if (adClients == null || adClients.getItems() == null || adClients.getItems().isEmpty()) {
            filteredAdClients = ImmutableList.of();
        } else {

            // filter and transform only create lazy views; nothing is evaluated until copyOf walks
            // them.
            final Iterable<AdClient> adClientIterable = Iterables.filter(adClients.getItems(), new Predicate<AdClient>() {

                @Override
                public boolean apply(AdClient input) {
                    return input.getSupportsReporting();
                }
            });


            Iterable<String> adClientIds = Iterables.transform(adClientIterable, new Function<AdClient, String>() {
                @Override
                public String apply(AdClient adClient) {
                    return adClient.getId();
                }
            });

            // copyOf evaluates both views once and keeps the surviving ids in their original
            // order. For example, a reporting client A and a non-reporting client B give a list
            // holding only A's id.
            filteredAdClients = ImmutableList.copyOf(adClientIds);
        }

        return filteredAdClients;
    }

    /**
     * Log any warnings in the report
     *
     * @param r report containing warnings (if any)
     */
    private static void logWarnings(AdsenseReportsGenerateResponse r) {

        // A report without warnings has a null list and is skipped.
        if (r.getWarnings() == null) {
            return;
        }

        for (String w : r.getWarnings()) {
            Log.w(LOG_TAG, w);
        }
    }

    /**
     * Handles which JSON factory to use given the SDK level
     *
     * @return JSON factory suited to the running platform
     */
    private static JsonFactory createJsonFactory() {

        // AndroidJsonFactory relies on the platform JSON reader added in Honeycomb (API 11); older
        // devices fall back to Gson.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new AndroidJsonFactory() : new GsonFactory();
    }

    /**
     * Failure handler
     */
    interface OnFailure {

        /**
         * Handle the failure
         *
         * @param e               error
         * @param responseHeaders response headers
         * @throws IOException if the failure should be deferred
         */
        void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException;
    }

    /**
     * Success handler
     *
     * @param <T> expected type
     */
    interface OnSuccess<T> {

        /**
         * Handle the response
         *
         * @param t               response data
         * @param responseHeaders response headers
         * @throws IOException if the failure should be deferred
         */
        void onSuccess(T t, HttpHeaders responseHeaders) throws IOException;
    }
}
