/*
 * Stand-ins for the two servers the app talks to, which can't be had here, in one small server
 * that uses only the JDK, listening on 127.0.0.1:
 * - the app's account server (a sign-in and billing service, so a plain stand-in): the four JSON
 *   posts under /api/users/, with accounts kept in memory; a subscription is never active;
 * - the lottery information site: a seeded draw history for a few games of every state in
 *   managers.States, from which it computes the results, past results, payout and frequency chart
 *   pages in the HTML that the app's scrapers read.
 *
 * Start: mvn -q compile && java -cp target/classes stubs/StandIns.java [port]   (default 8080)
 */

import com.cylaro.lottopro.managers.States;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Unlike the two separate servers the app talks to, one handler on one port serves both. Paths
 * under /api/users/ go to the in-memory accounts, and any path ending in .png gets the same orange
 * image. Every other path gets a 200 HTML page, which is empty between the body tags when the path
 * is not one of the four known pages. An exception in a handler gives a 500 with no body.
 */
public class StandIns {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-ins listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts both stand-ins on 127.0.0.1 at the port (0 for any free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AccountServer accounts = new AccountServer();
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (path.startsWith("/api/users/")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    send(exchange, "application/json", accounts.answer(path.substring(11), Json.parse(body)).getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith(".png")) {
                    send(exchange, "image/png", PNG);
                } else {
                    send(exchange, "text/html", LotterySite.page(path, query).getBytes(StandardCharsets.UTF_8));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.equals("image/png") ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** The account server: accounts in memory, answers in the shapes the app's requests parse. */
    static class AccountServer {
        static class Account {
            String email, password, firstName, lastName, token;
        }

        private final Map<String, Account> byEmail = new HashMap<>();
        private final Map<String, Account> byToken = new HashMap<>();

        /**
         * info.php never reads the post, so it gives the same kind of answer with or without a
         * token. Every account is lost when the process ends.
         */
        synchronized String answer(String endpoint, Map<String, Object> post) {
            String email = (String) post.get("email");
            switch (endpoint) {
                case "start-sign-up.php":
                    return byEmail.containsKey(email) ? error("A user with this e-mail already exists.") : token(save(new Account(), post));
                case "sign-up.php": {
                    Account account = byToken.get(post.get("token"));
                    Account owner = byEmail.get(email);
                    if (owner != null && owner != account) {
                        return error("A user with this e-mail already exists.");
                    }
                    if (account != null) {
                        byEmail.remove(account.email);
                    }
                    return token(save(account == null ? new Account() : account, post));
                }
                case "sign-in.php": {
                    Account account = byEmail.get(email);
                    return account != null && account.password.equals(post.get("password")) ? token(account) : error("Invalid e-mail or password.");
                }
                case "info.php":
                    return info();
                default:
                    return error("Unknown request.");
            }
        }

        private Account save(Account account, Map<String, Object> post) {
            account.email = (String) post.get("email");
            account.password = (String) post.get("password");
            account.firstName = (String) post.get("firstName");
            account.lastName = (String) post.get("lastName");
            if (account.token == null) {
                account.token = UUID.randomUUID().toString();
                byToken.put(account.token, account);
            }
            byEmail.put(account.email, account);
            return account;
        }

        private static String token(Account account) {
            return "{\"error\":null,\"token\":" + Json.quote(account.token) + "}";
        }

        private static String error(String message) {
            return "{\"error\":" + Json.quote(message) + "}";
        }

        /** Today's recommendations: three lines a game, drawn anew for each request. */
        private static String info() {
            Random random = new Random();
            StringBuilder recommendations = new StringBuilder();
            for (Game game : Game.NATIONAL) {
                List<String> entries = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    entries.add(Json.quote(join(game.pick(random), ",")));
                }
                recommendations.append(recommendations.length() == 0 ? "" : ",").append(Json.quote(game.code))
                        .append(":{\"title\":").append(Json.quote(game.name)).append(",\"entries\":[")
                        .append(String.join(",", entries)).append("]}");
            }
            return "{\"error\":null,\"info\":{\"isSubscriptionActive\":false,\"date\":"
                    + Json.quote(LocalDate.now().format(DAY)) + ",\"recommendations\":{" + recommendations + "}}}";
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy", Locale.US);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    /** A game: how many numbers it draws from 1 to range, an extra ball's range, and when. */
    static class Game {
        static final Set<DayOfWeek> DAILY = EnumSet.allOf(DayOfWeek.class);
        static final List<Game> NATIONAL = Arrays.asList(
                new Game("1", "Powerball", 5, 69, 26, EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY), LocalTime.of(22, 59)),
                new Game("3", "Lucky 4", 4, 20, 0, DAILY, LocalTime.of(12, 0), LocalTime.of(19, 0)));

        final String code, name;
        final int picks, range, extraRange;
        final Set<DayOfWeek> days;
        final LocalTime[] times;

        Game(String code, String name, int picks, int range, int extraRange, Set<DayOfWeek> days, LocalTime... times) {
            this.code = code;
            this.name = name;
            this.picks = picks;
            this.range = range;
            this.extraRange = extraRange;
            this.days = days;
            this.times = times;
        }

        /** The games of a state, seeded by its abbreviation; none for an unknown state. */
        static List<Game> of(String state) {
            String name = States.getNormalNameFromAbbreviation(state);
            List<Game> games = new ArrayList<>();
            if (name == null) {
                return games;
            }
            Random random = new Random(state.hashCode());
            games.add(NATIONAL.get(0));
            games.add(new Game("2", name + " Cash 5", 5, 30 + random.nextInt(16), 0, DAILY, LocalTime.of(21, 0)));
            games.add(NATIONAL.get(1));
            if (random.nextBoolean()) {
                games.add(new Game("4", name + " Lotto", 6, 44 + random.nextInt(10), 0, EnumSet.of(DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY), LocalTime.of(20, 0)));
            }
            return games;
        }

        static Game find(String state, String id) {
            for (Game game : of(state)) {
                if ((state + game.code).equals(id)) {
                    return game;
                }
            }
            return null;
        }

        int[] pick(Random random) {
            TreeSet<Integer> numbers = new TreeSet<>();
            while (numbers.size() < picks) {
                numbers.add(1 + random.nextInt(range));
            }
            return numbers.stream().mapToInt(Integer::intValue).toArray();
        }

        /** The draws of the last sixteen months up to now, newest first. */
        List<Draw> history(String state) {
            List<Draw> draws = new ArrayList<>();
            LocalDateTime now = LocalDateTime.now();
            for (LocalDate day = now.toLocalDate(); day.isAfter(now.toLocalDate().minusMonths(16)); day = day.minusDays(1)) {
                for (int t = times.length - 1; t >= 0; t--) {
                    if (days.contains(day.getDayOfWeek()) && day.atTime(times[t]).isBefore(now)) {
                        draws.add(new Draw(this, state, day.atTime(times[t])));
                    }
                }
            }
            return draws;
        }

        LocalDateTime nextDraw() {
            for (LocalDateTime now = LocalDateTime.now(), day = now.toLocalDate().atStartOfDay(); ; day = day.plusDays(1)) {
                for (LocalTime time : times) {
                    if (days.contains(day.getDayOfWeek()) && day.toLocalDate().atTime(time).isAfter(now)) {
                        return day.toLocalDate().atTime(time);
                    }
                }
            }
        }
    }

    /** One draw; its numbers follow from the game, the state and the time, so the history keeps. */
    static class Draw {
        final LocalDateTime time;
        final int[] numbers;
        final int extra;
        final String label;

        Draw(Game game, String state, LocalDateTime time) {
            // There are no real results here, so each draw's numbers come from a Random seeded
            // with the hash of the state, the game code and the time's text. String.hashCode and a
            // seeded Random are both fixed by the Java specification, so the same draw shows the
            // same numbers on every request and in every run.
            Random random = new Random((state + game.code + time).hashCode());
            this.time = time;
            this.numbers = game.pick(random);
            this.extra = game.extraRange > 0 ? 1 + random.nextInt(game.extraRange) : 0;
            this.label = time.format(DAY) + (game.times.length > 1 ? (time.getHour() < 15 ? " Midday" : " Evening") : "");
        }
    }

    /** The lottery site's four pages, computed from the draw history. */
    static class LotterySite {
        static String page(String path, Map<String, String> query) {
            String state = query.getOrDefault("state", "");
            Game game = Game.find(state, query.get("game"));
            StringBuilder html = new StringBuilder("<html><body>\n");
            switch (path) {
                case "/state-lottery.php":
                    for (Game each : Game.of(state)) {
                        results(html, state, each);
                    }
                    break;
                case "/apps/past-results.php":
                    pastResults(html, state, game, query);
                    break;
                case "/apps/payout.php":
                    if (game != null) {
                        payouts(html, state, game);
                    }
                    break;
                case "/apps/freq-chart.php":
                    frequencyChart(html, state, game, query);
                    break;
                default:
            }
            return html.append("</body></html>\n").toString();
        }

        /** A game's box: its image, latest draw(s), and next draw date. */
        private static void results(StringBuilder html, String state, Game game) {
            String id = state + game.code;
            html.append("<div class=\"roundbox\">\n<img src=\"imgs/logo-").append(id).append(".png\">\n");
            List<Draw> history = game.history(state);
            for (Draw draw : latest(history, game)) {
                html.append("<div>\n<div class=\"draw_date red1 fs15\">").append(draw.label).append("</div>\n")
                        .append("<a class=\"withline fs13\" href=\"javascript:tbgopage('/apps/game.php?state=")
                        .append(state).append("&game=").append(id).append("');\">").append(game.name).append("</a>\n")
                        .append("<table><tbody><tr>");
                for (int number : draw.numbers) {
                    html.append("<td class=\"ball\">").append(number).append("</td>");
                }
                if (game.extraRange > 0) {
                    html.append("<td class=\"ball blk\">").append(draw.extra).append("</td>");
                }
                html.append("</tr></tbody></table>\n</div>\n");
            }
            LocalDateTime next = game.nextDraw();
            html.append("<div class=\"next_date\"><span>").append(next.format(DAY)).append(' ')
                    .append(next.format(TIME)).append("</span></div>\n</div>\n");
        }

        /** The newest draw, or the newest two of a twice-daily game, oldest first. */
        private static List<Draw> latest(List<Draw> history, Game game) {
            List<Draw> draws = new ArrayList<>(history.subList(0, Math.min(game.times.length, history.size())));
            Collections.reverse(draws);
            return draws;
        }

        private static void pastResults(StringBuilder html, String state, Game game, Map<String, String> query) {
            html.append("<table>\n");
            if (game != null) {
                for (Draw draw : game.history(state)) {
                    if (String.valueOf(draw.time.getMonthValue()).equals(query.get("mon")) && String.valueOf(draw.time.getYear()).equals(query.get("year"))) {
                        html.append("<tr><td class=\"draw_date2\">").append(draw.label).append("</td><td class=\"fs16\">")
                                .append(join(draw.numbers, " - ")).append(game.extraRange > 0 ? " <b>" + draw.extra + "</b>" : "").append("</td></tr>\n");
                    }
                }
            }
            html.append("</table>\n");
        }

        /**
         * Prize tiers of the latest draw(s): winners from 20,000 tickets bought at random (seeded by
         * the draw), prizes at half the odds, and a jackpot that has rolled over up to three times,
         * shared by its winners.
         */
        private static void payouts(StringBuilder html, String state, Game game) {
            for (Draw draw : latest(game.history(state), game)) {
                // Winner counts and prizes are simulated rather than reported. The seed is the
                // draw's label and state, so a given draw's table, including the jackpot's
                // rollover factor, is the same on every request.
                Random random = new Random(draw.label.hashCode() + state.hashCode());
                Map<String, Integer> winners = new LinkedHashMap<>();
                Map<String, Double> odds = new HashMap<>();
                for (int matched = game.picks; matched >= 2; matched--) {
                    for (int extra = game.extraRange > 0 ? 1 : 0; extra >= 0; extra--) {
                        String tier = matched + (extra == 1 ? " + Extra Ball" : "");
                        winners.put(tier, 0);
                        odds.put(tier, chance(game, matched, extra));
                    }
                }
                for (int ticket = 0; ticket < 20000; ticket++) {
                    int[] numbers = game.pick(random);
                    int matched = 0;
                    for (int number : numbers) {
                        matched += Arrays.binarySearch(draw.numbers, number) >= 0 ? 1 : 0;
                    }
                    boolean extra = game.extraRange > 0 && 1 + random.nextInt(game.extraRange) == draw.extra;
                    winners.computeIfPresent(matched + (extra ? " + Extra Ball" : ""), (tier, count) -> count + 1);
                }
                html.append("<h2>").append(game.name).append(" - ").append(draw.label).append("</h2>\n")
                        .append("<table class=\"datagrid\"><thead><tr><th>Match</th><th>Prize</th><th>Winners</th><th>Where</th></tr></thead><tbody>\n");
                boolean top = true;
                for (Map.Entry<String, Integer> tier : winners.entrySet()) {
                    long prize = Math.max(1, Math.round(0.5 / odds.get(tier.getKey()))) * (top ? 1 + random.nextInt(4) : 1);
                    int count = tier.getValue();
                    html.append("<tr><td>Match ").append(tier.getKey()).append("</td><td>")
                            .append(String.format(Locale.US, "$%,d", top && count > 1 ? prize / count : prize)).append("</td><td>")
                            .append(count).append("</td><td>").append(count > 0 ? "Sold in " + States.getNormalNameFromAbbreviation(state) : "-")
                            .append("</td></tr>\n");
                    top = false;
                }
                html.append("</tbody></table>\n");
            }
        }

        /** The chance that a ticket matches exactly this many numbers and (or not) the extra ball. */
        private static double chance(Game game, int matched, int extra) {
            double odds = choose(game.picks, matched) * choose(game.range - game.picks, game.picks - matched) / choose(game.range, game.picks);
            return game.extraRange == 0 ? odds : odds * (extra == 1 ? 1.0 / game.extraRange : 1 - 1.0 / game.extraRange);
        }

        private static double choose(int n, int k) {
            double result = 1;
            for (int i = 1; i <= k; i++) {
                result = result * (n - k + i) / i;
            }
            return result;
        }

        /** Hits of each regular ball over the last 20, 50 or 100 draws (drawset 0, 1 or 2). */
        private static void frequencyChart(StringBuilder html, String state, Game game, Map<String, String> query) {
            html.append("<table class=\"fcblack3 fs12 tbl02\"><tbody>\n<tr><th colspan=\"3\">Frequency Chart</th></tr>\n")
                    .append("<tr><th>Number</th><th>Rank</th><th>Hits</th></tr>\n");
            if (game != null) {
                List<Draw> history = game.history(state);
                int last = new int[] {20, 50, 100}[Math.max(0, Math.min(2, Integer.parseInt(query.getOrDefault("drawset", "0"))))];
                int[] hits = new int[game.range + 1];
                for (Draw draw : history.subList(0, Math.min(last, history.size()))) {
                    for (int number : draw.numbers) {
                        hits[number]++;
                    }
                }
                for (int number = 1; number <= game.range; number++) {
                    int rank = 1;
                    for (int other = 1; other <= game.range; other++) {
                        rank += hits[other] > hits[number] ? 1 : 0;
                    }
                    html.append("<tr><td>").append(number).append("</td><td>").append(rank).append("</td><td>").append(hits[number]).append("</td></tr>\n");
                }
            }
            html.append("</tbody></table>\n");
        }
    }

    static String join(int[] numbers, String separator) {
        StringBuilder text = new StringBuilder();
        for (int number : numbers) {
            text.append(text.length() == 0 ? "" : separator).append(number);
        }
        return text.toString();
    }

    /** Just enough JSON for the app's flat posts: strings, numbers, booleans and null. */
    static class Json {
        static Map<String, Object> parse(String text) {
            Map<String, Object> values = new HashMap<>();
            int[] at = {text.indexOf('{') + 1};
            while (true) {
                skip(text, at);
                if (at[0] >= text.length() || text.charAt(at[0]) != '"') {
                    return values;
                }
                String key = string(text, at);
                skip(text, at);
                at[0]++; // the colon
                skip(text, at);
                Object value;
                if (text.charAt(at[0]) == '"') {
                    value = string(text, at);
                } else {
                    int end = at[0];
                    while (end < text.length() && ",}".indexOf(text.charAt(end)) < 0) {
                        end++;
                    }
                    String word = text.substring(at[0], end).trim();
                    value = word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : word;
                    at[0] = end;
                }
                values.put(key, value);
                skip(text, at);
                at[0]++; // the comma or the closing brace
            }
        }

        private static void skip(String text, int[] at) {
            while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) {
                at[0]++;
            }
        }

        private static String string(String text, int[] at) {
            StringBuilder value = new StringBuilder();
            for (int i = at[0] + 1; ; i++) {
                char c = text.charAt(i);
                if (c == '"') {
                    at[0] = i + 1;
                    return value.toString();
                }
                if (c == '\\') {
                    c = text.charAt(++i);
                    if (c == 'u') {
                        value.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                        continue;
                    }
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
                value.append(c);
            }
        }

        static String quote(String value) {
            StringBuilder text = new StringBuilder("\"");
            for (char c : value.toCharArray()) {
                text.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return text.append('"').toString();
        }
    }

    /** The one image the site names: a small plain PNG, a solid orange square. */
    static final byte[] PNG = png(24, 0xE6, 0x7E, 0x22);

    private static byte[] png(int size, int red, int green, int blue) {
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (size * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) red;
                raw[at + 1] = (byte) green;
                raw[at + 2] = (byte) blue;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] compressed = Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", compressed);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
