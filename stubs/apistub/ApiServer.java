/*
 * Stand-in for the app's API server, which can't be had here. It answers the twelve calls that
 * ClientApi makes (POST BASE_URL + "api3/" + name, form fields, session cookie), computing
 * every answer from its own state: users, sessions, sedes
 * and their agendas, a weekly class timetable, subscriptions, bookings, the workout of the day and
 * the MyFit results. Seed data is in seed(); the MyFit names come from the app's res/raw/myfit.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weldanor.turnosdroid.MyFit.MyFitParser;
import com.weldanor.turnosdroid.MyFit.Wod;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final String CATALOGUE = "src/main/res/raw/myfit";
    static final int DAYS_SHOWN = 7;
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final Locale ES = new Locale("es");

    static class User { String name, password, fullname, avatar, fitTime = "", fitToken = ""; int id; }
    static class Agenda { int id, orden, sede; String name; }
    static class Slot { int agenda, clase, capacity; DayOfWeek day; String time; }
    static class Abono { int id, total; String user, name; LocalDate from, until; }
    static class Booking { int id, abono, agenda, clase, estado; String user, time; LocalDate date; }
    static class Result { int id; String user, wod, name, type, valor, tiempo; LocalDate fecha; }

    final HttpServer http;
    final Map<String, Wod> catalogue = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    Map<String, User> users;
    Map<String, String> sessions;
    Map<Integer, String> sedes, clases;
    List<Agenda> agendas;
    List<Slot> timetable;
    List<Abono> abonos;
    List<Booking> bookings;
    List<Result> results;
    Map<DayOfWeek, String> wods;
    int nextId;

    /** Starts on 127.0.0.1 at port (0: any free port). */
    public ApiServer(int port) throws IOException {
        MyFitParser parser = new MyFitParser();
        try (InputStream in = new FileInputStream(CATALOGUE)) {
            parser.parse(in);
        }
        for (Wod w : parser.getList()) catalogue.put(w.id, w);
        seed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api3/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** The base URL to hand the app (the turnosdroid.api setting). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Drops every session, booking and result and lays the seed data anew. */
    public synchronized void seed() {
        users = new HashMap<>();
        sessions = new HashMap<>();
        bookings = new ArrayList<>();
        results = new ArrayList<>();
        abonos = new ArrayList<>();
        agendas = new ArrayList<>();
        timetable = new ArrayList<>();
        nextId = 1;
        user(1, "ana", "ana123", "Ana Pérez");
        user(2, "luis", "luis123", "Luis Gómez");
        user(3, "sofia", "sofia123", "Sofía Díaz");
        sedes = Map.of(1, "Centro", 2, "Norte");
        clases = Map.of(1, "CrossFit", 2, "Funcional", 3, "Yoga", 4, "Musculación", 5, "Spinning");
        agenda(10, 1, 2, "CrossFit");
        agenda(11, 1, 1, "Funcional");
        agenda(12, 1, 3, "Yoga");
        agenda(20, 2, 1, "Musculación");
        agenda(21, 2, 2, "Spinning");
        for (DayOfWeek d : DayOfWeek.values()) {
            if (d == DayOfWeek.SUNDAY) continue;
            slot(10, 1, d, "07:00", 12);
            slot(11, 2, d, "08:00", 10);
            slot(20, 4, d, "09:00", 20);
            if (d != DayOfWeek.SATURDAY) {
                slot(10, 1, d, "20:00", 1);
                slot(11, 2, d, "19:00", 10);
            }
            if (d == DayOfWeek.TUESDAY || d == DayOfWeek.THURSDAY) slot(12, 3, d, "10:00", 8);
            if (d == DayOfWeek.MONDAY || d == DayOfWeek.WEDNESDAY || d == DayOfWeek.FRIDAY) slot(21, 5, d, "19:00", 15);
        }
        LocalDate today = LocalDate.now();
        int libre = abono("ana", "Pase libre mensual", 12, today.minusDays(10), today.plusDays(20));
        abono("ana", "Abono 8 clases", 8, today.minusDays(60), today.minusDays(30));
        int dos = abono("luis", "Abono 2 clases", 2, today.minusDays(5), today.plusDays(25));
        booking("ana", 0, 11, 2, today.minusDays(3), "08:00", 3);
        booking("ana", libre, 10, 1, today.minusDays(2), "07:00", 3);
        booking("luis", dos, 10, 1, today.minusDays(1), "07:00", 3);
        // luis holds the single place of the next 20:00 CrossFit, so it shows as full to others.
        LocalDate d = today.plusDays(1);
        while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.plusDays(1);
        booking("luis", dos, 10, 1, d, "20:00", 1);
        result("ana", "1", "0", "00:04:35");
        result("ana", "7", "100", "00:00:00");
        result("ana", "5", "18", "00:00:00");
        result("ana", "11", "25", "00:00:00");
        wods = new HashMap<>();
        wods.put(DayOfWeek.MONDAY, "For time: 21-15-9 Thrusters (43 kg) y Pull-ups");
        wods.put(DayOfWeek.TUESDAY, "AMRAP 20 min: 5 Pull-ups, 10 Push-ups, 15 Air Squats");
        wods.put(DayOfWeek.WEDNESDAY, "5 rounds: 400 m carrera, 21 Kettlebell swings, 12 Pull-ups");
        wods.put(DayOfWeek.THURSDAY, "Back Squat 5x5 y luego 3 rounds: 30 Clean and Jerks (61 kg)");
        wods.put(DayOfWeek.FRIDAY, "EMOM 12 min: 3 Deadlifts y 6 Burpees");
        wods.put(DayOfWeek.SATURDAY, "Por parejas: 2000 m remo, 100 Wall balls, 50 Toes to bar");
        wods.put(DayOfWeek.SUNDAY, "Descanso activo: 30 min de movilidad");
    }

    void user(int id, String name, String password, String fullname) {
        User u = new User();
        u.id = id; u.name = name; u.password = password; u.fullname = fullname;
        u.avatar = "img/face.png";
        users.put(name, u);
    }

    void agenda(int id, int sede, int orden, String name) {
        Agenda a = new Agenda();
        a.id = id; a.sede = sede; a.orden = orden; a.name = name;
        agendas.add(a);
    }

    void slot(int agenda, int clase, DayOfWeek day, String time, int capacity) {
        Slot s = new Slot();
        s.agenda = agenda; s.clase = clase; s.day = day; s.time = time; s.capacity = capacity;
        timetable.add(s);
    }

    int abono(String user, String name, int total, LocalDate from, LocalDate until) {
        Abono a = new Abono();
        a.id = nextId++; a.user = user; a.name = name; a.total = total; a.from = from; a.until = until;
        abonos.add(a);
        return a.id;
    }

    void booking(String user, int abono, int agenda, int clase, LocalDate date, String time, int estado) {
        Booking b = new Booking();
        b.id = nextId++; b.user = user; b.abono = abono; b.agenda = agenda; b.clase = clase;
        b.date = date; b.time = time; b.estado = estado;
        bookings.add(b);
    }

    void result(String user, String wodId, String valor, String tiempo) {
        Wod wod = catalogue.get(wodId);
        Result r = new Result();
        r.id = nextId++; r.user = user; r.wod = wod.id; r.name = wod.name; r.type = wod.type;
        r.fecha = LocalDate.now(); r.valor = valor; r.tiempo = tiempo;
        results.add(r);
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api3/".length());
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String type = "application/json; charset=utf-8", body;
        int status = 200;
        try {
            synchronized (this) {
                String session = cookie(ex.getRequestHeaders().getFirst("Cookie"));
                User user = session == null ? null : users.get(sessions.get(session));
                if (name.equals("login2")) {
                    body = login(form, ex);
                } else if (user == null) {
                    status = 401;
                    type = "text/plain; charset=utf-8";
                    body = "No autorizado";
                } else if (name.equals("getwod")) {
                    type = "text/html; charset=utf-8";
                    body = wod();
                } else {
                    body = answer(name, form, user, session).toString();
                }
            }
        } catch (Exception e) {
            status = 500;
            type = "text/plain; charset=utf-8";
            body = "Error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String cookie(String header) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            if (c.trim().startsWith("SESSID=")) return c.trim().substring("SESSID=".length());
        }
        return null;
    }

    String login(Map<String, String> form, HttpExchange ex) throws JSONException {
        User u = users.get(form.getOrDefault("username", ""));
        if (u == null || !u.password.equals(form.get("password"))) {
            return new JSONObject().put("ok", 0).put("txt", "Usuario o contraseña incorrectos").toString();
        }
        String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(session, u.name);
        u.fitTime = String.valueOf(System.currentTimeMillis() / 1000);
        u.fitToken = Long.toHexString(random.nextLong());
        ex.getResponseHeaders().add("Set-Cookie", "SESSID=" + session + "; Path=/");
        JSONObject usr = new JSONObject().put("0", u.name).put("1", u.fullname).put("2", u.avatar)
                .put("3", String.valueOf(u.id)).put("4", u.fitTime).put("5", u.fitToken);
        return new JSONObject().put("ok", 1).put("usr", usr).toString();
    }

    String wod() {
        LocalDate today = LocalDate.now();
        return "<html><body><h2>WOD " + dayName(today) + " " + today.format(DMY) + "</h2><p>"
                + wods.get(today.getDayOfWeek()) + "</p></body></html>";
    }

    Object answer(String name, Map<String, String> form, User user, String session) throws JSONException {
        switch (name) {
            case "loginin":
                return new JSONObject().put("ok", 1);
            case "loginout":
                sessions.remove(session);
                return new JSONObject().put("ok", 1);
            case "agendas":
                return agendas(form);
            case "getturnos":
                return turnos(user, num(form.get("agenda_id")));
            case "pedidoturno":
                return book(user, form);
            case "cancelar":
                return cancel(user, form);
            case "turnos":
                return history(user);
            case "abonos":
                return abonos(user);
            case "savewodapp":
                return saveResult(user, form);
            case "getmywodapp":
                return myResults(user, form);
            default:
                return new JSONObject().put("ok", 0).put("txt", "Llamada desconocida: " + name);
        }
    }

    JSONObject agendas(Map<String, String> form) throws JSONException {
        int sede = num(form.get("sede_id"));
        if (!sedes.containsKey(sede)) sede = 1;
        JSONObject a = new JSONObject();
        for (Agenda ag : agendas) {
            if (ag.sede != sede && "1".equals(form.get("issede"))) continue;
            a.put("k" + ag.id, new JSONObject().put("Agenda", new JSONObject()
                    .put("id", String.valueOf(ag.id)).put("denominacion", ag.name).put("orden", String.valueOf(ag.orden))));
        }
        return new JSONObject().put("A", a);
    }

    JSONArray turnos(User user, int agenda) throws JSONException {
        JSONObject days = new JSONObject();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < DAYS_SHOWN; i++) {
            LocalDate date = today.plusDays(i);
            JSONArray rows = new JSONArray();
            for (Slot s : timetable) {
                if (s.agenda != agenda || s.day != date.getDayOfWeek()) continue;
                int taken = live(null, s.agenda, s.clase, date, s.time).size();
                int tipo = !live(user.name, s.agenda, s.clase, date, s.time).isEmpty() ? 2 : taken >= s.capacity ? 3 : 1;
                rows.put(new JSONArray().put(clases.get(s.clase)).put(s.time).put(s.capacity - taken).put(tipo)
                        .put("").put(date.toString()).put(s.time).put(String.valueOf(s.clase)));
            }
            if (rows.length() == 0) {
                rows.put(new JSONArray().put("0").put("").put(0).put(0).put("").put(date.toString()).put("").put("0"));
            }
            String label = dayName(date) + " " + date.format(DateTimeFormatter.ofPattern("dd/MM"));
            days.put(date.format(DateTimeFormatter.BASIC_ISO_DATE), new JSONArray().put(label).put(rows));
        }
        return new JSONArray().put(days);
    }

    /** Bookings not cancelled of that slot, of one user or (null) of everybody. */
    List<Booking> live(String user, int agenda, int clase, LocalDate date, String time) {
        List<Booking> found = new ArrayList<>();
        for (Booking b : bookings) {
            if (b.estado != 2 && b.agenda == agenda && b.clase == clase && b.date.equals(date)
                    && b.time.equals(time) && (user == null || b.user.equals(user))) found.add(b);
        }
        return found;
    }

    int used(Abono a) {
        int used = 0;
        for (Booking b : bookings) if (b.abono == a.id && b.estado != 2) used++;
        return used;
    }

    JSONObject book(User user, Map<String, String> form) throws JSONException {
        int agenda = num(form.get("agenda_id")), clase = num(form.get("clase_id"));
        String time = form.getOrDefault("time", "");
        LocalDate date = date(form);
        if (date == null) return refuse("Fecha inválida");
        Slot slot = null;
        for (Slot s : timetable) {
            if (s.agenda == agenda && s.clase == clase && s.day == date.getDayOfWeek() && s.time.equals(time)) slot = s;
        }
        long ahead = ChronoUnit.DAYS.between(LocalDate.now(), date);
        if (slot == null || ahead < 0 || ahead >= DAYS_SHOWN) return refuse("Turno inexistente");
        if (!live(user.name, agenda, clase, date, time).isEmpty()) return refuse("Ya tiene reservado este turno");
        if (live(null, agenda, clase, date, time).size() >= slot.capacity) return refuse("Turno completo");
        for (Abono a : abonos) {
            if (a.user.equals(user.name) && !date.isBefore(a.from) && !date.isAfter(a.until) && used(a) < a.total) {
                booking(user.name, a.id, agenda, clase, date, time, 1);
                return new JSONObject().put("o", 1).put("s", " Abono: " + a.name + ", quedan " + (a.total - used(a)) + " turnos.");
            }
        }
        return refuse("No tiene un abono vigente con turnos disponibles");
    }

    JSONObject cancel(User user, Map<String, String> form) throws JSONException {
        LocalDate date = date(form);
        if (date == null) return refuse("Fecha inválida");
        List<Booking> mine = live(user.name, num(form.get("agenda_id")), num(form.get("clase_id")), date, form.getOrDefault("time", ""));
        if (mine.isEmpty() || mine.get(0).estado != 1) return refuse("No tiene una reserva en este turno");
        mine.get(0).estado = 2;
        return new JSONObject().put("o", 1);
    }

    /** The slot's date sent as "date" (yyyy-MM-dd), or null when it is not one. */
    static LocalDate date(Map<String, String> form) {
        try {
            return LocalDate.parse(form.getOrDefault("date", ""));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JSONObject refuse(String reason) throws JSONException {
        return new JSONObject().put("o", 0).put("s", reason);
    }

    JSONArray history(User user) throws JSONException {
        JSONArray out = new JSONArray();
        for (Booking b : bookings) {
            if (!b.user.equals(user.name)) continue;
            Agenda ag = null;
            for (Agenda a : agendas) if (a.id == b.agenda) ag = a;
            String abono = "";
            for (Abono a : abonos) if (a.id == b.abono) abono = a.name;
            out.put(new JSONObject()
                    .put("t", new JSONObject().put("id", b.id).put("abono_id", b.abono)
                            .put("dia_hora", b.date + " " + b.time + ":00").put("clase_id", b.clase)
                            .put("sede_id", ag.sede).put("estado_id", b.estado))
                    .put("ta", new JSONObject().put("denominacion", abono))
                    .put("0", new JSONObject().put("fyh", b.date.format(DMY) + " " + b.time))
                    .put("tc", new JSONObject().put("denominacion", clases.get(b.clase)))
                    .put("a", new JSONObject().put("denominacion", ag.name))
                    .put("s", new JSONObject().put("detalle", sedes.get(ag.sede))));
        }
        return out;
    }

    JSONArray abonos(User user) throws JSONException {
        JSONArray out = new JSONArray();
        for (Abono a : abonos) {
            if (!a.user.equals(user.name)) continue;
            out.put(new JSONObject()
                    .put("ta", new JSONObject().put("d", a.name).put("t", a.total))
                    .put("0", new JSONObject().put("fi", a.from.format(DMY)).put("fm", a.until.format(DMY))
                            .put("u", used(a)).put("v", ChronoUnit.DAYS.between(LocalDate.now(), a.until))));
        }
        return out;
    }

    /** The MyFit calls name their user by u, token and tokentime, the fit values of login2. */
    boolean fitOk(User user, Map<String, String> form) {
        return user.name.equals(form.get("u")) && !user.fitToken.isEmpty()
                && user.fitToken.equals(form.get("token")) && user.fitTime.equals(form.get("tokentime"));
    }

    JSONObject saveResult(User user, Map<String, String> form) throws JSONException {
        if (!fitOk(user, form)) return fitRefuse("Token inválido");
        Wod wod = catalogue.get(form.get("wodsid"));
        if (wod == null) return fitRefuse("Elija un wod del catálogo");
        String valor = form.getOrDefault("valor", "").trim(), tiempo = form.getOrDefault("valortime", "").trim();
        if (wod.type.equals("T")) {
            if (!tiempo.matches("\\d\\d:[0-5]\\d:[0-5]\\d") || tiempo.equals("00:00:00")) return fitRefuse("Ingrese un tiempo");
            valor = "0";
        } else {
            try {
                if (Double.parseDouble(valor) <= 0) return fitRefuse("Ingrese un valor");
            } catch (NumberFormatException e) {
                return fitRefuse("Ingrese un valor");
            }
            tiempo = "00:00:00";
        }
        result(user.name, wod.id, valor, tiempo);
        return new JSONObject().put("success", "true");
    }

    static JSONObject fitRefuse(String msg) throws JSONException {
        return new JSONObject().put("success", "false").put("msg", msg);
    }

    JSONObject myResults(User user, Map<String, String> form) throws JSONException {
        if (!fitOk(user, form)) return fitRefuse("Token inválido");
        JSONObject out = new JSONObject();
        for (Result r : results) {
            if (!r.user.equals(user.name)) continue;
            out.put("w" + r.id, new JSONObject().put("r", new JSONObject().put("idw", r.wod).put("name", r.name)
                    .put("fecha", r.fecha.toString()).put("valor", r.valor).put("tiempo", r.tiempo).put("t", r.type)));
        }
        return out;
    }

    static String dayName(LocalDate date) {
        String d = date.getDayOfWeek().getDisplayName(TextStyle.FULL, ES);
        return Character.toUpperCase(d.charAt(0)) + d.substring(1);
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
