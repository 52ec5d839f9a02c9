/*
 * Stand-in for Google's AdSense Management API and the OAuth2 userinfo call (an ad service that
 * can't be had here): an HTTP server on 127.0.0.1 that answers the batch AdsenseApiClient sends.
 * Each part of the batch is answered from a data file (see data.txt beside this file): the ad
 * clients, the userinfo, and reports computed from the file's daily rows, as of the host's today. A bearer token other
 * than the file's gets 401 authError; a status in the file gets 401 with that reason.
 */
package adsense;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.adsense.model.AdClient;
import com.google.api.services.adsense.model.AdClients;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.google.api.services.oauth2.model.Userinfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsenseStandIn implements HttpHandler {

    private static final String BOUNDARY = "batch_stand_in";
    private static final String CRLF = "\r\n";
    private static final List<String> COLUMNS = Arrays.asList("SITE", "CUSTOM_CHANNEL_ID", "CUSTOM_CHANNEL_NAME",
            "URL_CHANNEL_ID", "URL_CHANNEL_NAME", "AD_UNIT_ID", "AD_UNIT_NAME");
    private static final Pattern DATE = Pattern.compile("(today|startOfMonth|startOfYear|\\d{4}-\\d\\d-\\d\\d)(?:([+-]\\d+)([dmy]))?");

    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final List<String> adClients = new ArrayList<String>();
    private final List<String[]> rows = new ArrayList<String[]>();
    private final AtomicInteger batches = new AtomicInteger();
    private final HttpServer server;

    /** Starts serving the data file on a free loopback port. */
    public AdsenseStandIn(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 0) {
                continue;
            }
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1).trim();
            if (key.equals("row")) {
                rows.add(value.split("\\s*,\\s*"));
            } else if (key.equals("adclient")) {
                adClients.add(value);
            } else {
                settings.put(key, value);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/batch", this);
        server.start();
    }

    /** The root URL to give the AdSense client: its batch goes to this + "batch". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many batches have been answered. */
    public int getBatchCount() {
        return batches.get();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // As at Google, the batch's own headers, such as Authorization, apply to each of its parts.
        String batchAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        int contentId = 0;
        for (String part : body.split(Pattern.quote(boundary))) {
            int request = part.indexOf(CRLF + CRLF);
            if (request < 0) {
                continue;
            }
            String[] lines = part.substring(request + 4).split(CRLF);
            String authorization = batchAuthorization;
            for (String line : lines) {
                if (line.toLowerCase(Locale.ROOT).startsWith("authorization:")) {
                    authorization = line.substring(14).trim();
                }
            }
            String[] answer = answer(URI.create(lines[0].split(" ")[1]), authorization);
            out.append("--").append(BOUNDARY).append(CRLF)
                    .append("Content-Type: application/http").append(CRLF)
                    .append("Content-ID: response-").append(++contentId).append(CRLF).append(CRLF)
                    .append("HTTP/1.1 ").append(answer[0]).append(CRLF)
                    .append("Content-Type: application/json; charset=UTF-8").append(CRLF).append(CRLF)
                    .append(answer[1]).append(CRLF);
        }
        out.append("--").append(BOUNDARY).append("--").append(CRLF);
        batches.incrementAndGet();
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(bytes);
        }
    }

    /** The status line and JSON body for one request of the batch. */
    private String[] answer(URI uri, String authorization) throws IOException {
        String path = uri.getPath();
        String status = settings.getOrDefault("status", "");
        // Only the one token in the data file passes; the real API instead checks whether an OAuth
        // token is valid and what it grants.
        if (!("Bearer " + settings.get("token")).equals(authorization)) {
            return error(401, "authError");
        }
        if (path.contains("/userinfo")) {
            Userinfo userinfo = new Userinfo().setEmail(settings.get("email")).setPicture(settings.get("picture"));
            return ok(userinfo);
        }
        if (!status.isEmpty()) {
            return error(401, status);
        }
        if (path.endsWith("/adclients")) {
            List<AdClient> items = new ArrayList<AdClient>();
            for (String adClient : adClients) {
                String[] fields = adClient.split("\\s*,\\s*");
                items.add(new AdClient().setId(fields[0]).setSupportsReporting(Boolean.valueOf(fields[1])));
            }
            return ok(new AdClients().setItems(items));
        }
        if (path.endsWith("/reports")) {
            return ok(report(query(uri.getRawQuery())));
        }
        return error(404, "notFound");
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        for (String pair : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String value = URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8);
            query.computeIfAbsent(nameValue[0], k -> new ArrayList<String>()).add(value);
        }
        return query;
    }

    /** Reads a report date as the API takes it: today, startOfMonth, startOfYear or a day, less or plus a count. */
    static LocalDate parseDate(String text) {
        Matcher m = DATE.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad date " + text);
        }
        LocalDate today = LocalDate.now();
        LocalDate date = m.group(1).equals("today") ? today
                : m.group(1).equals("startOfMonth") ? today.withDayOfMonth(1)
                : m.group(1).equals("startOfYear") ? today.withDayOfYear(1)
                : LocalDate.parse(m.group(1));
        if (m.group(2) != null) {
            int n = Integer.parseInt(m.group(2));
            date = m.group(3).equals("d") ? date.plusDays(n) : m.group(3).equals("m") ? date.plusMonths(n) : date.plusYears(n);
        }
        return date;
    }

    private AdsenseReportsGenerateResponse report(Map<String, List<String>> query) {
        LocalDate start = parseDate(query.get("startDate").get(0));
        LocalDate end = parseDate(query.get("endDate").get(0));
        List<String> dimensions = query.getOrDefault("dimension", Collections.<String>emptyList());
        List<String> metrics = query.get("metric");

        // Sums of earnings, page views and clicks, by the dimensions' values.
        Map<List<String>, double[]> groups = new LinkedHashMap<List<String>, double[]>();
        double[] totals = new double[3];
        for (String[] row : rows) {
            LocalDate date = LocalDate.now().minusDays(Integer.parseInt(row[0]));
            if (date.isBefore(start) || date.isAfter(end)) {
                continue;
            }
            List<String> key = new ArrayList<String>();
            for (String dimension : dimensions) {
                key.add(dimension.equals("DATE") ? date.toString()
                        : row[1 + COLUMNS.indexOf(dimension.equals("DOMAIN_NAME") ? "SITE" : dimension)]);
            }
            double[] sums = groups.computeIfAbsent(key, k -> new double[3]);
            for (int i = 0; i < 3; i++) {
                double value = Double.parseDouble(row[8 + i]);
                sums[i] += value;
                totals[i] += value;
            }
        }

        List<List<String>> reportRows = new ArrayList<List<String>>();
        for (Map.Entry<List<String>, double[]> group : groups.entrySet()) {
            List<String> reportRow = new ArrayList<String>(group.getKey());
            reportRow.addAll(metricValues(metrics, group.getValue()));
            reportRows.add(reportRow);
        }
        List<String> sort = query.getOrDefault("sort", Collections.<String>emptyList());
        for (int i = sort.size() - 1; i >= 0; i--) {
            reportRows.sort(comparator(sort.get(i), dimensions, metrics));
        }

        int n = Math.max(1, reportRows.size());
        List<String> blank = Collections.nCopies(dimensions.size(), "");
        List<String> totalsRow = new ArrayList<String>(blank);
        totalsRow.addAll(metricValues(metrics, totals));
        List<String> averagesRow = new ArrayList<String>(blank);
        averagesRow.addAll(metricValues(metrics, new double[] { totals[0] / n, Math.floor(totals[1] / n), Math.floor(totals[2] / n) }));

        List<AdsenseReportsGenerateResponse.Headers> headers = new ArrayList<AdsenseReportsGenerateResponse.Headers>();
        for (String dimension : dimensions) {
            headers.add(new AdsenseReportsGenerateResponse.Headers().setName(dimension).setType("DIMENSION"));
        }
        for (String metric : metrics) {
            boolean money = metric.equals("EARNINGS") || metric.equals("COST_PER_CLICK") || metric.equals("PAGE_VIEWS_RPM");
            headers.add(new AdsenseReportsGenerateResponse.Headers().setName(metric)
                    .setType(money ? "METRIC_CURRENCY" : "METRIC_TALLY").setCurrency(money ? settings.get("currency") : null));
        }
        return new AdsenseReportsGenerateResponse().setHeaders(headers)
                .setRows(reportRows.isEmpty() ? null : reportRows)
                .setTotals(totalsRow).setAverages(averagesRow)
                .setTotalMatchedRows((long) reportRows.size())
                .setStartDate(start.toString()).setEndDate(end.toString());
    }

    /** The metrics asked for, from sums of earnings, page views and clicks. */
    private static List<String> metricValues(List<String> metrics, double[] sums) {
        double earnings = sums[0];
        double pageViews = sums[1];
        double clicks = sums[2];
        List<String> values = new ArrayList<String>();
        for (String metric : metrics) {
            switch (metric) {
                case "EARNINGS":
                    values.add(String.format(Locale.ROOT, "%.2f", earnings));
                    break;
                case "PAGE_VIEWS":
                    values.add(String.valueOf((long) pageViews));
                    break;
                case "CLICKS":
                    values.add(String.valueOf((long) clicks));
                    break;
                case "PAGE_VIEWS_CTR":
                    values.add(String.format(Locale.ROOT, "%.4f", pageViews == 0 ? 0 : clicks / pageViews));
                    break;
                case "COST_PER_CLICK":
                    values.add(String.format(Locale.ROOT, "%.2f", clicks == 0 ? 0 : earnings / clicks));
                    break;
                case "PAGE_VIEWS_RPM":
                    values.add(String.format(Locale.ROOT, "%.2f", pageViews == 0 ? 0 : earnings * 1000 / pageViews));
                    break;
                default:
                    // An unknown metric throws here, so the batch gets no answer at all; the real
                    // API answers a bad metric name with an HTTP 400 error for that request.
                    throw new IllegalArgumentException("Unknown metric " + metric);
            }
        }
        return values;
    }

    /** Orders rows by a "+NAME" or "-NAME" sort: metrics as numbers, dimensions as text. */
    private static Comparator<List<String>> comparator(String sort, List<String> dimensions, List<String> metrics) {
        final String name = sort.replaceFirst("^[+-]", "");
        final int column = dimensions.contains(name) ? dimensions.indexOf(name) : dimensions.size() + metrics.indexOf(name);
        Comparator<List<String>> comparator = dimensions.contains(name)
                ? Comparator.comparing((List<String> row) -> row.get(column))
                : Comparator.comparingDouble((List<String> row) -> Double.parseDouble(row.get(column)));
        return sort.startsWith("-") ? comparator.reversed() : comparator;
    }

    private static String[] ok(Object json) throws IOException {
        return new String[] { "200 OK", GsonFactory.getDefaultInstance().toString(json) };
    }

    private static String[] error(int code, String reason) throws IOException {
        GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
        info.setReason(reason);
        info.setMessage(reason);
        info.setDomain("global");
        GoogleJsonError error = new GoogleJsonError();
        error.setCode(code);
        error.setMessage(reason);
        error.setErrors(Collections.singletonList(info));
        GoogleJsonErrorContainer container = new GoogleJsonErrorContainer();
        container.setError(error);
        return new String[] { code + " " + reason, GsonFactory.getDefaultInstance().toString(container) };
    }
}
