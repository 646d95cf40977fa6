/*
 * STAND-IN for the fanfiction website the app reads, which can't be had here. A small HTTPS site on
 * 127.0.0.1:443 with a certificate for m.fanfiction.net (stubs/site.p12); the app's JVM maps that
 * host to this machine with -Djdk.net.hosts.file=stubs/hosts and trusts the certificate with
 * -Djavax.net.ssl.trustStore=stubs/truststore.jks. Every page is built from stubs/standin/site-data.txt
 * and the request, in the shapes the app's parser reads: categories and crossovers with the letter
 * filter, story lists with their filters, sort and pages, chapters, reviews, authors, search, a
 * login with a captcha, the account's favourite and followed lists, and adding and removing a
 * favourite story.
 * Run by itself with: java -cp target/classes standin.FanFictionSite
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS pages built only from a data file that start loads once into in-memory maps, not
 * from a live database; handle routes each path to a page builder, and a null result becomes a
 * 404. Story lists and search share the same filter, sort and paging helpers. The login page
 * issues a captcha token, the login post spends it, and the account pages accept only a session
 * whose two cookies agree.
 */
public class FanFictionSite {
    static final int PAGE_SIZE = 5;
    static final String[] RATINGS = {"K", "K+", "T", "M"};
    static final String[] LANGUAGES = {"English", "Spanish", "French"};
    static final String[] GENRES = {"Adventure", "Drama", "Humor", "Romance"};
    static final String NOT_LOGGED_IN = "You are not logged in.";

    static class Title {
        String id, category, name;
        List<String> characters;
    }

    static class User {
        String id, name, email, password, joined, bio;
    }

    public static class Story {
        String id, author, rating, language, genre, status, name, summary;
        /** M/D/YYYY; a test may change it to stand for an update on the site. */
        public String updated;
        List<String> titles, characters;
        int words, favs, follows;
        List<String[]> chapters = new ArrayList<String[]>();
    }

    private static FanFictionSite running;

    final Map<String, String> categories = new LinkedHashMap<String, String>();
    final Map<String, Title> titles = new LinkedHashMap<String, Title>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, Story> stories = new LinkedHashMap<String, Story>();
    final List<String[]> reviews = new ArrayList<String[]>();
    /** Keyed by list name (fav_story, follow_story, fav_author, follow_author) and user id. */
    public final Map<String, Set<String>> lists = new ConcurrentHashMap<String, Set<String>>();
    final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Captcha token to its text; a token is spent by the login post. */
    public final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    /** While set, the captcha image is not served, as when the real one can't be loaded. */
    public volatile boolean captchaOutage;
    /** While set, every request is dropped unanswered, as when the site can't be reached. */
    public volatile boolean outage;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in site on https://m.fanfiction.net (127.0.0.1:443)");
        Thread.currentThread().join();
    }

    /** Starts the site once per JVM and returns it. */
    public static synchronized FanFictionSite start() throws Exception {
        if (running == null) {
            FanFictionSite site = new FanFictionSite();
            site.load("stubs/standin/site-data.txt");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/site.p12")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(server, site);
            running = site;
        }
        return running;
    }

    static void serve(HttpServer server, final FanFictionSite site) {
        server.createContext("/", exchange -> {
            // While outage is set, the connection is closed with no response at all, to simulate a
            // site that can't be reached rather than one that answers with an error.
            if (site.outage) {
                exchange.close();
                return;
            }
            try {
                site.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                site.send(exchange, 500, "text/html", "<html><body>Error</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in site");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split(" \\| ");
            switch (f[0]) {
                case "category":
                    categories.put(f[1], f[2]);
                    break;
                case "title":
                    Title t = new Title();
                    t.id = f[1]; t.category = f[2]; t.name = f[3];
                    t.characters = Arrays.asList(f[4].split(" "));
                    titles.put(t.id, t);
                    break;
                case "user":
                    User u = new User();
                    u.id = f[1]; u.name = f[2]; u.email = f[3]; u.password = f[4]; u.joined = f[5]; u.bio = f[6];
                    users.put(u.id, u);
                    break;
                case "story":
                    Story s = new Story();
                    s.id = f[1]; s.titles = Arrays.asList(f[2].split(" ")); s.author = f[3]; s.rating = f[4];
                    s.language = f[5]; s.genre = f[6]; s.status = f[7]; s.updated = f[8];
                    s.words = Integer.parseInt(f[9]); s.favs = Integer.parseInt(f[10]); s.follows = Integer.parseInt(f[11]);
                    s.characters = Arrays.asList(f[12].split(" ")); s.name = f[13]; s.summary = f[14];
                    stories.put(s.id, s);
                    break;
                case "chapter":
                    stories.get(f[1]).chapters.add(new String[] {f[3], f[4]});
                    break;
                case "review":
                    reviews.add(f);
                    break;
                default:
                    list(f[0], f[1]).add(f[2]);
            }
        }
    }

    Set<String> list(String name, String user) {
        return lists.computeIfAbsent(name + " " + user, k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
    }

    // ---- Requests ----

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String[] p = path.substring(1).split("/");
        String page;
        if (path.equals("/m/login.php")) {
            if (exchange.getRequestMethod().equals("POST")) {
                login(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                return;
            }
            page = loginPage();
        } else if (path.equals("/m/captcha.php")) {
            // With captchaOutage set, the captcha path falls through to the 404 page instead of
            // serving an image.
            if (captchaOutage) page = null;
            else {
                send(exchange, 200, "image/png", captchaImage(captchas.getOrDefault(query.get("t"), "")));
                return;
            }
        } else if (path.startsWith("/m/")) {
            page = account(exchange, p[1], query);
        } else if (path.equals("/search.php")) {
            page = search(query);
        } else if (p[0].equals("s") && p.length >= 3) {
            page = chapter(stories.get(p[1]), Integer.parseInt(p[2]));
        } else if (p[0].equals("r") && p.length >= 4) {
            page = reviewsPage(p[1], Integer.parseInt(p[3]));
        } else if (p[0].equals("u") && p.length >= 2) {
            page = authorPage(users.get(p[1]));
        } else if (p[0].equals("crossovers") && p.length == 2) {
            page = categoryPage(p[1], query.get("l"), true);
        } else if (p[0].equals("crossovers") && p.length == 3) {
            page = crossoverPartners(p[2]);
        } else if (p[0].equals("x") && p.length == 3) {
            page = storyList(crossoverStories(p[1], p[2]), query);
        } else if (categories.containsKey(p[0]) && p.length == 1) {
            page = categoryPage(p[0], query.get("l"), false);
        } else if (categories.containsKey(p[0]) && p.length == 2) {
            Title title = titleBySlug(p[0], p[1]);
            page = title == null ? null : storyList(storiesOf(title.id, false), query);
        } else {
            page = null;
        }
        if (page == null) {
            send(exchange, 404, "text/html", html("<p>Not found.</p>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=UTF-8" : ""));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<String, String>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String html(String body) {
        return "<html><head><title>FanFiction</title></head><body id=top>" + body + "</body></html>";
    }

    static String slug(String name) {
        return name.replaceAll("[^A-Za-z0-9]+", "-");
    }

    // ---- Categories, titles and crossovers ----

    Title titleBySlug(String category, String slug) {
        for (Title t : titles.values()) {
            if (t.category.equals(category) && slug(t.name).equals(slug)) return t;
        }
        return null;
    }

    List<Story> storiesOf(String titleID, boolean crossovers) {
        List<Story> found = new ArrayList<Story>();
        for (Story s : stories.values()) {
            if (s.titles.contains(titleID) && (s.titles.size() > 1) == crossovers) found.add(s);
        }
        return found;
    }

    List<Story> crossoverStories(String a, String b) {
        List<Story> found = new ArrayList<Story>();
        for (Story s : storiesOf(a, true)) {
            if (b.equals("all") || s.titles.contains(b)) found.add(s);
        }
        return found;
    }

    /** Titles of the category with their story counts; l picks a first letter, empty the top titles. */
    String categoryPage(String category, String letter, boolean crossovers) {
        if (!categories.containsKey(category)) return null;
        List<Title> inCategory = new ArrayList<Title>();
        Set<String> letters = new TreeSet<String>();
        for (Title t : titles.values()) {
            if (!t.category.equals(category)) continue;
            letters.add(t.name.substring(0, 1).toLowerCase());
            if (letter == null || letter.isEmpty() || t.name.toLowerCase().startsWith(letter)) inCategory.add(t);
        }
        inCategory.sort(Comparator.comparingInt((Title t) -> -storiesOf(t.id, crossovers).size()).thenComparing(t -> t.name));
        StringBuilder page = new StringBuilder("<div id=content><select id=l_sel name=l><option value=''>Filter</option>");
        for (String l : letters) page.append("<option value='").append(l).append("'>").append(l.toUpperCase()).append("</option>");
        page.append("</select>");
        for (Title t : inCategory) {
            String href = crossovers ? "/crossovers/" + slug(t.name) + "/" + t.id + "/" : "/" + category + "/" + slug(t.name) + "/";
            page.append(labelCount(href, t.name, storiesOf(t.id, crossovers).size()));
        }
        return html(page.append("</div>").toString());
    }

    static String labelCount(String href, String label, int count) {
        return "<div class='bs  brb'><a href='" + href + "'>" + label + "<span class='gray'>(" + count + ")</span></a></div>";
    }

    /** The titles that have crossovers with the given one, and a link to all of its crossovers. */
    String crossoverPartners(String titleID) {
        Title title = titles.get(titleID);
        if (title == null) return null;
        StringBuilder page = new StringBuilder("<div id=content><center><a href='/x/" + titleID + "/all/'>All "
                + title.name + " crossovers</a></center></div>");
        Map<String, Integer> partners = new LinkedHashMap<String, Integer>();
        for (Story s : storiesOf(titleID, true)) {
            for (String other : s.titles) {
                if (!other.equals(titleID)) partners.merge(other, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> partner : partners.entrySet()) {
            page.append(labelCount("/x/" + titleID + "/" + partner.getKey() + "/", titles.get(partner.getKey()).name, partner.getValue()));
        }
        return html(page.toString());
    }

    // ---- Story lists: filters, sort and pages ----

    static String select(String name, String... options) {
        StringBuilder select = new StringBuilder("<select name=" + name + ">");
        for (int i = 0; i < options.length; i += 2) {
            select.append("<option value='").append(options[i]).append("'>").append(options[i + 1]).append("</option>");
        }
        return select.append("</select>").toString();
    }

    /** Value and label pairs: the given first pair, then each name as its own value. */
    static String[] options(String value, String label, Iterable<String> names) {
        List<String> options = new ArrayList<String>(Arrays.asList(value, label));
        for (String name : names) {
            options.add(name);
            options.add(name);
        }
        return options.toArray(new String[0]);
    }

    static String[] labelled(String label, String[] options) {
        List<String> labelled = new ArrayList<String>(Arrays.asList("0", label));
        labelled.addAll(Arrays.asList(options));
        return labelled.toArray(new String[0]);
    }

    static String[] ratingOptions(String allValue, String allLabel) {
        List<String> options = new ArrayList<String>(Arrays.asList(allValue, allLabel));
        for (int i = 0; i < RATINGS.length; i++) {
            options.add(String.valueOf(i + 1));
            options.add("Rated " + RATINGS[i]);
        }
        return options.toArray(new String[0]);
    }

    static final String[] SORTS = {"1", "Update Date", "2", "Favorites", "3", "Follows", "4", "Words"};
    static final String[] STATUSES = {"0", "Status:", "1", "In-Progress", "2", "Complete"};

    String storyList(List<Story> list, Map<String, String> q) {
        Set<String> characters = new TreeSet<String>();
        for (Story s : list) for (String t : s.titles) characters.addAll(titles.get(t).characters);
        StringBuilder page = new StringBuilder("<div id=filters>");
        page.append(select("srt", SORTS)).append(select("r", ratingOptions("10", "All ratings")));
        page.append(select("g1", options("0", "Genre: All", Arrays.asList(GENRES))));
        page.append(select("g2", options("0", "Genre: All", Arrays.asList(GENRES))));
        page.append(select("s", STATUSES[0], "All", STATUSES[2], STATUSES[3], STATUSES[4], STATUSES[5]));
        page.append(select("lan", options("0", "Language: All", Arrays.asList(LANGUAGES))));
        for (String c : new String[] {"c1", "c2", "c3", "c4"}) page.append(select(c, options("0", "Character", characters)));
        page.append("</div>");
        List<Story> kept = new ArrayList<Story>();
        for (Story s : list) {
            if (matches(s, q.get("r"), q.get("g1"), q.get("g2"), q.get("s"), q.get("lan"))
                    && hasCharacters(s, q.get("c1"), q.get("c2"), q.get("c3"), q.get("c4"))) kept.add(s);
        }
        sort(kept, q.get("srt"));
        return pageOf(page, kept, q.get("p"), false);
    }

    /** No filter: absent, or a value that stands for every story. */
    static boolean all(String value) {
        return value == null || value.equals("0") || value.equals("10") || value.equals("any");
    }

    static boolean matches(Story s, String rating, String genreA, String genreB, String status, String language) {
        return (all(rating) || RATINGS[Integer.parseInt(rating) - 1].equals(s.rating))
                && (all(genreA) || genreA.equals(s.genre))
                && (all(genreB) || genreB.equals(s.genre))
                && (all(status) || s.status.equals(status.equals("2") ? "complete" : "progress"))
                && (all(language) || language.equals(s.language));
    }

    static boolean hasCharacters(Story s, String... characters) {
        for (String c : characters) {
            if (!all(c) && !s.characters.contains(c)) return false;
        }
        return true;
    }

    static long date(String updated) {
        String[] d = updated.split("/");
        return Long.parseLong(d[2]) * 10000 + Long.parseLong(d[0]) * 100 + Long.parseLong(d[1]);
    }

    static void sort(List<Story> list, String sort) {
        Comparator<Story> order;
        if ("2".equals(sort)) order = Comparator.comparingInt(s -> -s.favs);
        else if ("3".equals(sort)) order = Comparator.comparingInt(s -> -s.follows);
        else if ("4".equals(sort)) order = Comparator.comparingInt(s -> -s.words);
        else order = Comparator.comparingLong(s -> -date(s.updated));
        list.sort(order);
    }

    /** One page of snippets, or the out-of-range marker past the last page. */
    String pageOf(StringBuilder page, List<Story> list, String pageNumber, boolean withFandom) {
        int number = pageNumber == null || pageNumber.isEmpty() ? 1 : Integer.parseInt(pageNumber);
        int from = (number - 1) * PAGE_SIZE;
        if (number > 1 && from >= list.size()) {
            return html(page.append("<p>Page out of range.</p>").toString());
        }
        for (Story s : list.subList(Math.min(from, list.size()), Math.min(from + PAGE_SIZE, list.size()))) {
            page.append(snippet(s, withFandom));
        }
        return html(page.toString());
    }

    String fandom(Story s) {
        return s.titles.size() == 1 ? titles.get(s.titles.get(0)).name
                : titles.get(s.titles.get(0)).name + " and " + titles.get(s.titles.get(1)).name;
    }

    String snippet(Story s, boolean withFandom) {
        User author = users.get(s.author);
        return "<div class='bs brb'><a href='/s/" + s.id + "/1/" + slug(s.name) + "'>" + s.name + "</a> by <a href='/u/"
                + author.id + "/" + slug(author.name) + "'>" + author.name + "</a> " + s.summary + "<div class='gray'>"
                + (withFandom ? fandom(s) + ", " : "") + s.rating + ", " + s.language + ", " + s.genre + ", chapters: "
                + s.chapters.size() + ", words: " + s.words + ", favs: " + s.favs + ", follows: " + s.follows
                + ", updated: " + s.updated + (s.status.equals("complete") ? ", Complete" : "") + "</div></div>";
    }

    // ---- Chapters, reviews and authors ----

    String chapter(Story s, int number) {
        if (s == null || number < 1 || number > s.chapters.size()) return null;
        User author = users.get(s.author);
        String fandomLink = s.titles.size() == 1
                ? "/" + titles.get(s.titles.get(0)).category + "/" + slug(fandom(s)) + "/"
                : "/x/" + s.titles.get(0) + "/" + s.titles.get(1) + "/";
        StringBuilder page = new StringBuilder("<div id=content><b>" + s.name + "</b> by <a href='/u/" + author.id + "/"
                + slug(author.name) + "'>" + author.name + "</a> Rated: " + s.rating + " - " + s.language + " - <a href='/r/"
                + s.id + "/'>Reviews</a> - Updated: <span data-xutime='" + date(s.updated) + "'>" + s.updated
                + "</span> - <a href='" + fandomLink + "'>" + fandom(s) + "</a></div><select id=chap_select>");
        for (int i = 0; i < s.chapters.size(); i++) {
            page.append("<option value=").append(i + 1).append(">").append(i + 1).append(". ")
                    .append(s.chapters.get(i)[0]).append("</option>");
        }
        page.append("</select><script>var storytextid=").append(s.id).append(number).append(";</script>");
        page.append("<div id=storycontent><p>").append(s.chapters.get(number - 1)[1]).append("</p></div>");
        return html(page.toString());
    }

    String reviewsPage(String storyID, int number) {
        List<String[]> ofStory = new ArrayList<String[]>();
        for (String[] r : reviews) if (r[1].equals(storyID)) ofStory.add(r);
        int from = (number - 1) * PAGE_SIZE;
        if (from >= ofStory.size()) return html("<p>No reviews found.</p>");
        StringBuilder page = new StringBuilder();
        for (String[] r : ofStory.subList(from, Math.min(from + PAGE_SIZE, ofStory.size()))) {
            User user = users.get(r[2]);
            page.append("<div class='bs  brb'>").append(user == null ? "Guest" : "<a href='/u/" + user.id + "/"
                    + slug(user.name) + "'>" + user.name + "</a>").append(" <span data-xutime='").append(date(r[3]))
                    .append("'>").append(r[3]).append("</span> chapter ").append(r[4]).append("<br>").append(r[5]).append("</div>");
        }
        return html(page.toString());
    }

    String authorPage(User user) {
        if (user == null) return null;
        return html("<div id=content><div align=center><b>" + user.name + "</b></div><div>Joined " + user.joined
                + ". " + user.bio + "</div></div>");
    }

    static String authorSnippet(User user, int count) {
        return "<div class='bs  brb'><a href='/u/" + user.id + "/" + slug(user.name) + "'>" + user.name
                + "</a> <span class='gray pull-right'>" + count + "</span></div>";
    }

    int storyCount(String authorID) {
        int count = 0;
        for (Story s : stories.values()) if (s.author.equals(authorID)) count++;
        return count;
    }

    // ---- Search ----

    String search(Map<String, String> q) {
        StringBuilder page = new StringBuilder("<div id=filters>");
        // The 0 options are labels, which the app leaves out; "any" stands for every story.
        List<String> categoryOptions = new ArrayList<String>(Arrays.asList("0", "Category", "any", "All categories"));
        int index = 1;
        for (String name : categories.values()) {
            categoryOptions.add(String.valueOf(index++));
            categoryOptions.add(name);
        }
        page.append(select("pcategoryid", categoryOptions.toArray(new String[0])));
        page.append(select("match", "any", "Title and summary", "title", "Title", "summary", "Summary"));
        page.append(select("formatid", labelled("Type", new String[] {"any", "All stories", "1", "No crossovers", "2", "Crossovers only"})));
        page.append(select("languageid", labelled("Language", options("any", "All languages", Arrays.asList(LANGUAGES)))));
        page.append(select("censorid", labelled("Rating", ratingOptions("any", "All ratings"))));
        page.append(select("sort", SORTS));
        page.append(select("genreid", labelled("Genre", options("any", "All genres", Arrays.asList(GENRES)))));
        page.append(select("statusid", STATUSES)).append("</div>");
        String keywords = q.getOrDefault("keywords", "").toLowerCase();
        if (!"story".equals(q.get("type"))) {
            List<User> found = new ArrayList<User>();
            for (User u : users.values()) if (u.name.toLowerCase().contains(keywords)) found.add(u);
            int from = (Integer.parseInt(q.getOrDefault("ppage", "1")) - 1) * PAGE_SIZE;
            for (User u : found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()))) {
                page.append(authorSnippet(u, storyCount(u.id)));
            }
            return html(page.toString());
        }
        String match = q.getOrDefault("match", "any");
        List<String> categorySlugs = new ArrayList<String>(categories.keySet());
        List<Story> found = new ArrayList<Story>();
        for (Story s : stories.values()) {
            boolean inTitle = s.name.toLowerCase().contains(keywords), inSummary = s.summary.toLowerCase().contains(keywords);
            boolean text = match.equals("title") ? inTitle : match.equals("summary") ? inSummary : inTitle || inSummary;
            String category = q.get("pcategoryid");
            boolean inCategory = all(category)
                    || titles.get(s.titles.get(0)).category.equals(categorySlugs.get(Integer.parseInt(category) - 1));
            // A crossover is a story with two titles.
            String format = q.get("formatid");
            boolean ofType = all(format) || format.equals("2") == s.titles.size() > 1;
            if (text && inCategory && ofType && matches(s, q.get("censorid"), q.get("genreid"), null, q.get("statusid"), q.get("languageid"))) {
                found.add(s);
            }
        }
        sort(found, q.get("sort"));
        return pageOf(page, found, q.get("ppage"), true);
    }

    // ---- Login and account ----

    String loginPage() {
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        // The captcha text is always five digits, 10000 to 99999, which is why captchaImage only
        // has to draw the digit shapes in DIGITS.
        captchas.put(token, String.valueOf(10000 + random.nextInt(90000)));
        return "<html><head><title>Login</title></head><body id=top><img id=xcaptcha src='/m/captcha.php?t=" + token
                + "'><form method=post><input type=hidden name=t value='" + token + "'>"
                + "<input type=text id=email name=email><input type=password id=password name=password>"
                + "<input type=text name='captcha'><input type=checkbox name=remember value=1>"
                + "<input type=submit value='Log in'></form></body></html>";
    }

    /** Checks email, password and captcha; on success sets the two login cookies. */
    void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String captcha = captchas.remove(form.getOrDefault("t", ""));
        for (User u : users.values()) {
            if (captcha != null && captcha.equals(form.get("captcha")) && u.email.equals(form.get("email"))
                    && u.password.equals(form.get("password"))) {
                byte[] bytes = new byte[8];
                random.nextBytes(bytes);
                // Base64 with its padding, so the session value ends in "=".
                String session = Base64.getUrlEncoder().encodeToString(bytes);
                // Sessions live only in this map and have no expiry, so a session stays valid
                // until the process stops.
                sessions.put(session, u.id);
                exchange.getResponseHeaders().add("Set-Cookie", "xfuser=" + u.id + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "xfsession=" + session + "; Path=/");
                send(exchange, 200, "text/html", html("<p>Welcome back, " + u.name + ".</p>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 200, "text/html", loginPage().getBytes(StandardCharsets.UTF_8));
    }

    /** The user of a valid session, from the request's two login cookies, or null. */
    String sessionUser(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<String, String>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2) cookies.put(kv[0], kv[1]);
            }
        }
        String user = sessions.get(cookies.getOrDefault("xfsession", ""));
        return user != null && user.equals(cookies.get("xfuser")) ? user : null;
    }

    /** Pages under /m/: the account's pages, which need a session, and the author's lists. */
    String account(HttpExchange exchange, String page, Map<String, String> q) throws IOException {
        String uid = q.get("uid");
        if (page.equals("u_stories.php") || page.equals("u_favstories.php")) {
            StringBuilder found = new StringBuilder();
            for (Story s : stories.values()) {
                if (page.equals("u_stories.php") ? s.author.equals(uid) : list("fav_story", uid).contains(s.id)) {
                    found.append(snippet(s, true));
                }
            }
            return html(found.toString());
        }
        if (page.equals("u_favauthors.php")) {
            StringBuilder authors = new StringBuilder();
            for (String id : list("fav_author", uid)) authors.append(authorSnippet(users.get(id), storyCount(id)));
            return html(authors.toString());
        }
        String user = sessionUser(exchange);
        if (user == null) return html("<p>" + NOT_LOGGED_IN + "</p>");
        switch (page) {
            case "account.php":
                return html("<div id=content>Account of " + users.get(user).name + "</div>");
            case "favs_add.php":
                return html(list("fav_story", user).add(q.get("storyid")) ? "<p>Story added to your favourites.</p>"
                        : "<p>Story is already in your favourites.</p>");
            case "favs_story.php":
                if (exchange.getRequestMethod().equals("POST")) {
                    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if ("remove".equals(form.get("action")) && list("fav_story", user).remove(form.get("storyid"))) {
                        return html("<p>Story removed from your favourites.</p>");
                    }
                }
                return storyTable(list("fav_story", user));
            case "alerts_story.php":
                return storyTable(list("follow_story", user));
            case "favs_author.php":
                return authorTable(list("fav_author", user));
            case "alerts_author.php":
                return authorTable(list("follow_author", user));
            default:
                return null;
        }
    }

    String storyTable(Set<String> ids) {
        StringBuilder table = new StringBuilder("<table id=gui_table1i><tr><th>Story</th><th>Author</th></tr>");
        for (String id : ids.toArray(new String[0])) {
            Story s = stories.get(id);
            User a = users.get(s.author);
            table.append("<tr><td><a href='/s/").append(s.id).append("/1/").append(slug(s.name)).append("'>").append(s.name)
                    .append("</a></td><td><a href='/u/").append(a.id).append("/").append(slug(a.name)).append("'>")
                    .append(a.name).append("</a></td></tr>");
        }
        return html(table.append("</table>").toString());
    }

    String authorTable(Set<String> ids) {
        StringBuilder table = new StringBuilder("<table id=gui_table1i><tr><th>Author</th></tr>");
        for (String id : ids.toArray(new String[0])) {
            User a = users.get(id);
            table.append("<tr><td><a href='/u/").append(a.id).append("/").append(slug(a.name)).append("'>").append(a.name)
                    .append("</a> <span class='gray'>(").append(storyCount(id)).append(")</span></td></tr>");
        }
        return html(table.append("</table>").toString());
    }

    // ---- Captcha image ----

    /** Digits 0-9 as 5x7 dot rows, one row a 5-bit number. */
    static final int[][] DIGITS = {
            {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31}, {31, 2, 4, 2, 1, 17, 14},
            {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14}, {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8},
            {14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12}};

    static byte[] captchaImage(String text) throws IOException {
        int scale = 4;
        BufferedImage image = new BufferedImage((text.length() * 6 + 1) * scale, 9 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, 0xFFFFFF);
        for (int i = 0; i < text.length(); i++) {
            int[] rows = DIGITS[text.charAt(i) - '0'];
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if ((rows[row] >> (4 - col) & 1) == 0) continue;
                    for (int dx = 0; dx < scale; dx++) for (int dy = 0; dy < scale; dy++) {
                        image.setRGB(((i * 6 + 1 + col) * scale) + dx, ((row + 1) * scale) + dy, 0x1A237E);
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
