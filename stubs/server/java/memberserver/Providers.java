// Stand-in for the member REST service: practices, providers, searches, availability, provider info, pharmacies, medications.
package memberserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static memberserver.MemberServer.MEMBER;
import static memberserver.MemberServer.arr;
import static memberserver.MemberServer.b;
import static memberserver.MemberServer.contains;
import static memberserver.MemberServer.d;
import static memberserver.MemberServer.day;
import static memberserver.MemberServer.list;
import static memberserver.MemberServer.s;

final class Providers {
    private Providers() {
    }

    static void routes(MemberServer s) {
        s.on("GET", "/restws/api/member/{id}/practiceList", MEMBER, r -> {
            List<JsonObject> practices = practices(s, r.own(r.p(1))).stream()
                    .filter(pr -> contains(s(pr, "name"), r.get("searchTerm"))).collect(Collectors.toList());
            JsonArray categories = new JsonArray();
            for (JsonObject category : list(s.data, "categories")) {
                List<JsonObject> subs = new ArrayList<>();
                for (JsonObject sub : list(category, "subCategories")) {
                    long count = practices.stream().filter(pr -> s(sub, "id").equals(s(pr, "_subCategory"))).count();
                    if (count > 0) {
                        subs.add(s.o("id", s.ident(s(sub, "id")), "name", s(sub, "name"), "practiceCount", count));
                    }
                }
                if (!subs.isEmpty()) {
                    categories.add(s.o("title", s(category, "title"), "subCategories", s.array(subs)));
                }
            }
            List<JsonObject> out = practices.stream().map(pr -> practice(s, pr)).collect(Collectors.toList());
            return s.o("practiceList", s.o("categories", categories, "practices", s.array(out)));
        });
        s.on("GET", "/restws/mem/entities/providers/practice/{id}", MEMBER, r -> {
            JsonObject pr = practiceOf(s, r, r.p(1));
            ZoneId zone = r.zone();
            List<JsonObject> all = filter(s, r, providersOf(s, pr));
            LocalDate date = r.get("appointmentDate") != null ? day(r.get("appointmentDate")) : firstDate(s, all, zone);
            String search = r.get("searchText");
            List<JsonObject> scheduled = all.stream().filter(p -> !slots(s, p, date, zone).isEmpty() && contains(fullName(p), search))
                    .collect(Collectors.toList());
            List<JsonObject> specialties = r.flag("inSchedulingContext") ? new ArrayList<>() : list(s.data, "onDemandSpecialties").stream()
                    .filter(sp -> s(pr, "id").equals(s(sp, "_practice"))).collect(Collectors.toList());
            return s.o("practice", practice(s, pr),
                    "onDemandSpecialtiesCount", specialties.size(),
                    "onDemandSpecialties", s.array(specialties.stream().map(sp -> specialtyOffer(s, sp)).collect(Collectors.toList())),
                    "appointmentDate", date == null ? null : MemberServer.iso(date.atStartOfDay(zone).toInstant().toEpochMilli(), zone),
                    "availableProviders", s.array(views(s, all.stream().filter(p -> online(s, p)).collect(Collectors.toList()), null, zone)),
                    "scheduledProviders", s.array(views(s, scheduled, date, zone)),
                    "searchedProviders", search == null ? null : s.array(views(s, all.stream()
                            .filter(p -> contains(fullName(p), search)).collect(Collectors.toList()), date, zone)));
        });
        s.on("GET", "/restws/api/providerSearch", MEMBER, r -> {
            if (r.need("searchTerm").trim().length() < 3) {
                throw s.fail(400, "VALIDATION_ERROR", "Search needs at least 3 characters");
            }
            List<JsonObject> found = filter(s, r, providers(s, r.acct)).stream()
                    .filter(p -> contains(fullName(p), r.get("searchTerm"))).collect(Collectors.toList());
            return s.o("providers", s.array(found.stream().map(p -> searchResult(s, p)).collect(Collectors.toList())));
        });
        s.on("GET", "/restws/api/providerFutureAvailabilitySearch", MEMBER, r -> {
            ZoneId zone = r.zone();
            List<JsonObject> candidates = r.get("practiceId") != null ? providersOf(s, practiceOf(s, r, r.get("practiceId")))
                    : providers(s, r.acct).stream().filter(p -> r.need("practiceSubCategoryId")
                    .equals(s(s.ids.get(s(p, "_practice")), "_subCategory"))).collect(Collectors.toList());
            candidates = filter(s, r, candidates).stream().filter(p -> contains(fullName(p), r.get("searchTerm"))).collect(Collectors.toList());
            LocalDate date = r.get("appointmentDate") != null ? day(r.get("appointmentDate")) : firstDate(s, candidates, zone);
            JsonArray found = new JsonArray();
            int limit = r.get("limit") == null ? 0 : Integer.parseInt(r.get("limit"));
            for (JsonObject p : candidates) {
                List<String> slots = slots(s, p, date, zone);
                if (!slots.isEmpty() && (limit <= 0 || found.size() < limit)) {
                    found.add(s.o("providerSearchResult", searchResult(s, p), "availableAppointmentTimeSlots", slots));
                }
            }
            return s.o("providers", s.o("date", date == null ? null : MemberServer.iso(date.atStartOfDay(zone).toInstant().toEpochMilli(), zone),
                    "futureAvailableProviders", found));
        });
        s.on("GET", "/restws/mem/entities/providers/{id}/info", MEMBER, r -> {
            JsonObject p = s.find("prv-", r.p(1));
            practiceOf(s, r, s(p, "_practice"));
            ZoneId zone = r.zone();
            LocalDate date = r.get("appointmentDate") != null ? day(r.get("appointmentDate"))
                    : r.flag("includeAvailability") ? firstDate(s, List.of(p), zone) : null;
            return info(s, p, r.acct, date, zone);
        });
        s.on("GET", "/restws/mem/entities/pharmacies", MEMBER, r -> {
            String zip = r.get("zipCode");
            return s.o("pharmacies", s.pub(s.array(list(s.data, "pharmacies").stream()
                    .filter(ph -> b(ph, "mailOrder") || zip == null || s(ph, "zipCode").regionMatches(0, zip, 0, 3))
                    .filter(ph -> contains(s(ph, "name"), r.get("searchText")) && (r.flag("ignoreFormulary") || !b(ph, "_outOfNetwork")))
                    .collect(Collectors.toList()))));
        });
        s.on("GET", "/restws/mem/entities/medications", MEMBER, r -> {
            JsonArray items = new JsonArray(), names = arr(s.data, "medications");
            for (int i = 0; i < names.size(); i++) {
                if (contains(names.get(i).getAsString(), r.need("searchText"))) {
                    items.add(s.o("id", s.ident("med-" + i), "name", names.get(i)));
                }
            }
            return items.size() == 0 ? s.o() : s.o("items", items);
        });
    }

    // ---- lookups

    static List<JsonObject> practices(MemberServer s, JsonObject member) {
        List<JsonObject> out = new ArrayList<>();
        arr(member, "_practices").forEach(id -> out.add(s.ids.get(id.getAsString())));
        return out;
    }

    static JsonObject practiceOf(MemberServer s, MemberServer.Req r, String id) {
        JsonObject pr = s.find("pr-", id);
        if (!practices(s, r.acct).contains(pr)) {
            throw s.fail(403, "ACCESS_DENIED", "Practice not available to this member");
        }
        return pr;
    }

    static List<JsonObject> providersOf(MemberServer s, JsonObject practice) {
        return list(s.data, "providers").stream().filter(p -> s(practice, "id").equals(s(p, "_practice"))).collect(Collectors.toList());
    }

    static List<JsonObject> providers(MemberServer s, JsonObject member) {
        List<JsonObject> practices = practices(s, member);
        return list(s.data, "providers").stream().filter(p -> practices.contains(s.ids.get(s(p, "_practice")))).collect(Collectors.toList());
    }

    /** Providers licensed in the requested state and speaking the requested language. */
    static List<JsonObject> filter(MemberServer s, MemberServer.Req r, List<JsonObject> providers) {
        String state = r.get("state"), lang = r.get("languageSpoken");
        return providers.stream()
                .filter(p -> state == null || arr(p, "_states").contains(new JsonPrimitive(state)))
                .filter(p -> lang == null || lang.endsWith("systemSettings")
                        || arr(p, "_languages").contains(new JsonPrimitive(lang.replace("enum.lang.", ""))))
                .collect(Collectors.toList());
    }

    static String fullName(JsonObject p) {
        return s(p, "firstName") + " " + s(p, "lastName");
    }

    static int waiting(MemberServer s, JsonObject p) {
        return (int) d(p, "_waiting") + (int) list(s.data, "engagements").stream()
                .filter(e -> s(p, "id").equals(s(e, "_provider")) && "WAITING".equals(s(e, "_state"))).count();
    }

    static String availability(MemberServer s, JsonObject p) {
        String a = s(p, "_availability");
        return "WEB_AVAILABLE".equals(a) && waiting(s, p) > 0 ? "WEB_BUSY" : a;
    }

    static boolean online(MemberServer s, JsonObject p) {
        return availability(s, p) != null;
    }

    /** The open slots of a provider on a date, as ISO date-times in the zone. */
    static List<String> slots(MemberServer s, JsonObject p, LocalDate date, ZoneId zone) {
        List<String> out = new ArrayList<>();
        if (date == null || !arr(p, "_slotDays").contains(new JsonPrimitive(ChronoUnit.DAYS.between(LocalDate.now(zone), date)))) {
            return out;
        }
        for (JsonElement t : arr(s.data, "slotTimes")) {
            long at = date.atTime(LocalTime.parse(t.getAsString())).atZone(zone).toInstant().toEpochMilli();
            if (at > s.now() && !arr(p, "_booked").contains(new JsonPrimitive(at))) {
                out.add(MemberServer.iso(at, zone));
            }
        }
        return out;
    }

    static LocalDate firstDate(MemberServer s, List<JsonObject> providers, ZoneId zone) {
        for (int i = 0; i < 28; i++) {
            LocalDate date = LocalDate.now(zone).plusDays(i);
            if (providers.stream().anyMatch(p -> !slots(s, p, date, zone).isEmpty())) {
                return date;
            }
        }
        return null;
    }

    // ---- views in the shapes the app's entities parse

    static JsonObject practice(MemberServer s, JsonObject pr) {
        JsonObject o = s.pubObj(pr);
        boolean logo = b(pr, "_logo");
        o.add("subCategoryId", s.ident(s(pr, "_subCategory")));
        o.addProperty("hasLogo", logo);
        o.addProperty("hasSmallLogo", logo);
        o.addProperty("showAvailableNow", providersOf(s, pr).stream().anyMatch(p -> online(s, p)));
        o.add("links", logo ? s.array(List.of(s.o("name", "logo", "url", s.imageUrl(s(pr, "id"))))) : new JsonArray());
        return o;
    }

    static JsonObject specialty(MemberServer s, String key) {
        return s.o("key", key, "title", s(s.data.getAsJsonObject("specialties"), key));
    }

    static JsonObject specialtyOffer(MemberServer s, JsonObject sp) {
        JsonObject o = s.pubObj(sp);
        o.add("specialty", specialty(s, s(sp, "_specialty")));
        return o;
    }

    static List<JsonObject> views(MemberServer s, List<JsonObject> providers, LocalDate date, ZoneId zone) {
        return providers.stream().map(p -> provider(s, p, date, zone)).collect(Collectors.toList());
    }

    static JsonObject provider(MemberServer s, JsonObject p, LocalDate date, ZoneId zone) {
        if (p == null) {
            return null;
        }
        JsonObject o = s.pubObj(p);
        o.add("specialty", specialty(s, s(p, "_specialty")));
        o.addProperty("providerImageURL", s.imageUrl(s(p, "id")));
        o.addProperty("mobileAvailability", availability(s, p));
        o.addProperty("waitingRoomCount", waiting(s, p));
        if (date != null) {
            o.add("availableAppointmentTimeSlots", s.gson.toJsonTree(slots(s, p, date, zone)));
        }
        return o;
    }

    static JsonObject searchResult(MemberServer s, JsonObject p) {
        JsonObject o = s.pubObj(p);
        o.addProperty("visibility", availability(s, p));
        o.add("specialty", s.o("resourceKey", s(p, "_specialty"), "value", s(s.data.getAsJsonObject("specialties"), s(p, "_specialty"))));
        o.addProperty("waitingRoomCount", waiting(s, p));
        o.addProperty("sourceId", s(p, "id"));
        o.addProperty("hasImage", true);
        o.add("links", s.array(List.of(s.o("name", "logo", "url", s.imageUrl(s(p, "id"))))));
        o.add("practice", practice(s, s.ids.get(s(p, "_practice"))));
        return o;
    }

    static JsonObject admittance(MemberServer s, JsonObject p, JsonObject member) {
        boolean known = list(s.data, "engagements").stream().anyMatch(e -> s(p, "id").equals(s(e, "_provider"))
                && s(member, "id").equals(s(e, "_member")) && "FINISHED".equals(s(e, "_state")));
        return b(p, "_requiresRelationship") && !known ? s.o("blockReason", "noRelationship") : null;
    }

    static JsonObject info(MemberServer s, JsonObject p, JsonObject member, LocalDate date, ZoneId zone) {
        JsonObject pr = s.ids.get(s(p, "_practice"));
        double cost = d(p, "_cost"), ext = d(p, "_extCost");
        JsonArray languages = new JsonArray();
        arr(p, "_languages").forEach(l -> list(s.data.getAsJsonObject("config"), "spokenLanguages").stream()
                .filter(sl -> s(sl, "key").equals("enum.lang." + l.getAsString())).forEach(languages::add));
        return s.o("practiceName", s(pr, "name"), "providerImageURL", s.imageUrl(s(p, "id")),
                "memberCostValue", cost, "memberCost", s.money(cost), "costIsZero", cost == 0,
                "extCostValue", ext, "extCost", s.money(ext), "currencyCode", s(s.data.getAsJsonObject("config"), "currencyCode"),
                "acceptsSecureMessages", b(p, "_acceptsMessages"), "availability", availability(s, p),
                "admittance", admittance(s, p, member), "languages", languages,
                "education", s.o("schoolName", s(p, "_school"),
                        "gradYear", LocalDate.of((int) d(p, "_gradYear"), 6, 1).atStartOfDay(zone).toInstant().toEpochMilli()),
                "rating", p.get("rating"), "patientsWaiting", waiting(s, p), "textGreeting", s(p, "_greeting"),
                "boardCertificates", p.get("_boards"), "privacyDisclaimer", s.pub(pr.getAsJsonObject("_intake").get("privacyDisclaimer")),
                "requestedAppointmentDate", date == null ? null : MemberServer.iso(date.atStartOfDay(zone).toInstant().toEpochMilli(), zone),
                "availableAppointmentTimeSlots", date == null ? null : slots(s, p, date, zone),
                "deferredBillingEnabled", b(pr, "_deferredBilling"), "deferredBillingText", s(pr, "_deferredBillingText"));
    }
}
