/*
 * Drives the web application over HTTP as a user's browser would, keeping cookies across requests
 * and following redirects and self-submitting forms. Each call goes through request, which sends
 * cookies and any form body, records the URL, stores or drops cookies from Set-Cookie and returns
 * a Page. follow repeats request or submit until a page neither redirects nor auto-posts. State
 * lives in the public cookies map and visited list, so tests can read and seed them.
 */
package kr.co.jallalor.swift.sp.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small browser for the tests: keeps cookies, follows redirects and submits the auto-posting
 * forms of the POST bindings, as a user's browser does.
 */
public final class Browser {

    /**
     * Captures a form's action and inner HTML; DOTALL lets the body span lines, and the lazy match
     * stops at the first closing form tag.
     */
    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern INPUT = Pattern.compile("<input[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Only double-quoted attributes are read, as name and value.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    /**
     * Matches decimal and hexadecimal numeric character references, with the x marking hex.
     */
    private static final Pattern ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    /**
     * Maps cookie name to value in insertion order; every cookie is sent with every request,
     * whatever the host or path.
     */
    public final Map<String, String> cookies = new LinkedHashMap<String, String>();
    /** Every URL this browser requested, in order. */
    public final List<String> visited = new ArrayList<String>();

    public static final class Page {
        public final int status;
        public final String url;
        /**
         * Location is set only for 3xx answers; url is the URL requested, not the redirect target.
         */
        public final String location;
        public final String body;

        Page(int status, String url, String location, String body) {
            this.status = status;
            this.url = url;
            this.location = location;
            this.body = body;
        }

        /** The first form's action and fields, entities decoded. */
        public Map<String, String> formFields() {
            Matcher form = FORM.matcher(body);
            Map<String, String> fields = new LinkedHashMap<String, String>();
            // A null result means the page has no form, which follow uses to decide against
            // submitting.
            if (!form.find()) {
                return null;
            }
            // The action is kept under #action so that submit can take it out before posting.
            fields.put("#action", unescape(form.group(1)));
            Matcher input = INPUT.matcher(form.group(2));
            while (input.find()) {
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                Matcher attribute = ATTRIBUTE.matcher(input.group());
                while (attribute.find()) {
                    // Attribute names are lowercased so that NAME and name match; a later
                    // duplicate attribute wins.
                    attributes.put(attribute.group(1).toLowerCase(), unescape(attribute.group(2)));
                }
                if (attributes.containsKey("name")) {
                    // An input without a value is sent as an empty string, and a repeated name
                    // keeps its last value.
                    fields.put(attributes.get("name"), attributes.containsKey("value") ? attributes.get("value") : "");
                }
            }
            return fields;
        }
    }

    /** GET, then follow redirects and auto-posting forms. */
    public Page open(String url) throws IOException {
        return follow(request("GET", url, null));
    }

    /** GET without following anything. */
    public Page fetch(String url) throws IOException {
        return request("GET", url, null);
    }

    /** Fills the page's first form with {@code values}, posts it and follows what comes back. */
    public Page submit(Page page, Map<String, String> values) throws IOException {
        // The page must hold a form, since fields would otherwise be null.
        Map<String, String> fields = page.formFields();
        String action = fields.remove("#action");
        fields.putAll(values);
        // The given values override the form's own. A relative action resolves against the page
        // URL, so action acs on a page at /SSO/x gives /SSO/acs.
        return follow(request("POST", new URL(new URL(page.url), action).toString(), fields));
    }

    public Page follow(Page page) throws IOException {
        // Stops after 30 hops and throws with the visited list, so a redirect loop fails instead
        // of running on.
        for (int hops = 0; hops < 30; hops++) {
            if (page.location != null) {
                // Location may be relative, so it is resolved against the current page's URL.
                page = request("GET", new URL(new URL(page.url), page.location).toString(), null);
            } else if (page.body.contains(".submit()") && page.formFields() != null) {
                page = submit(page, new LinkedHashMap<String, String>());
            } else {
                return page;
            }
        }
        throw new IOException("too many hops: " + visited);
    }

    public Page request(String method, String url, Map<String, String> form) throws IOException {
        // The URL is recorded before sending, so requests that fail are listed too.
        visited.add(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed here, so each hop's Set-Cookie headers are kept and follow
        // sees every Location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        if (!cookies.isEmpty()) {
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                // Cookies are joined with a semicolon and space into one Cookie header, e.g. a=1;
                // b=2.
                header.append(header.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            connection.setRequestProperty("Cookie", header.toString());
        }
        if (form != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                // Fields are URL-encoded as UTF-8 in map order; e.g. key q with value x y gives
                // q=x+y.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                // Only the part before the first semicolon is used, split at its first equals
                // sign, so a value may itself contain equals signs.
                String pair = setCookie.split(";", 2)[0];
                String name = pair.substring(0, pair.indexOf('=')).trim();
                String value = pair.substring(pair.indexOf('=') + 1).trim();
                String lower = setCookie.toLowerCase();
                // An empty value, Max-Age=0 or a 1970 expiry removes the cookie, as a browser
                // would delete it.
                if (value.isEmpty() || lower.contains("max-age=0") || lower.contains("expires=thu, 01-jan-1970")) {
                    cookies.remove(name);
                } else {
                    cookies.put(name, value);
                }
            }
        }
        // Error answers come through the error stream, which can be null, hence the check below.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            // Reads until read returns a count of zero or less.
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        String location = status >= 300 && status < 400 ? connection.getHeaderField("Location") : null;
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new Page(status, url, location, new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * Decodes numeric references first, so that &#65; and &#x41; both become A, and then the four
     * named entities.
     */
    static String unescape(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (entity.find()) {
            int code = Integer.parseInt(entity.group(2), entity.group(1).isEmpty() ? 10 : 16);
            // quoteReplacement keeps a decoded $ or backslash from being read as a group
            // reference.
            entity.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) code)));
        }
        entity.appendTail(out);
        // &amp; is replaced last so that &amp;lt; becomes &lt; and is not decoded a second time
        // into <.
        return out.toString().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
