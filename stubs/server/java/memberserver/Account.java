// Stand-in for the member REST service: sign-in, configuration, member account, dependents, messages, appointments, payment.
package memberserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static memberserver.MemberServer.ANON;
import static memberserver.MemberServer.MEMBER;
import static memberserver.MemberServer.OPEN;
import static memberserver.MemberServer.arr;
import static memberserver.MemberServer.b;
import static memberserver.MemberServer.l;
import static memberserver.MemberServer.list;
import static memberserver.MemberServer.s;

final class Account {
    private Account() {
    }

    static void routes(MemberServer s) {
        list(s.data, "secureMessages").forEach(msg -> msg.addProperty("timestamp", s.started + l(msg, "_minutesFromNow") * 60_000));
        s.on("POST", "/restws/api/login", OPEN, r -> {
            JsonObject m = list(s.data, "members").stream().filter(x -> s(x, "username").equalsIgnoreCase(String.valueOf(r.user))
                    && s(x, "_password").equals(r.password)).findFirst().orElseThrow(() -> s.fail(401, "UNAUTHORIZED", "Wrong username or password"));
            String token = UUID.randomUUID().toString();
            s.tokens.put(token, s(m, "_accountKey"));
            if (s(m, "_device") != null && r.get("deviceId") != null && !r.get("deviceId").equals(s(m, "_device"))) {
                Visits.signedInElsewhere(s, m);
            }
            m.addProperty("_device", r.get("deviceId"));
            return s.o("accountKey", s(m, "_accountKey"), "deviceToken", token,
                    "deviceId", r.get("deviceId") != null ? r.get("deviceId") : UUID.randomUUID().toString());
        });
        s.on("GET", "/restws/api/installationConfiguration", ANON, r -> s.data.get("config"));
        s.on("GET", "/restws/mem/entities/member/accountInfo", MEMBER, r -> member(s, r.acct));
        s.on("PUT", "/restws/api/member/{id}", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            // the number as sent: none clears it, as the app's copy does
            m.addProperty("phoneNumber", r.get("phoneNumber") == null ? null : phone(s, r.get("phoneNumber")));
            if (r.get("appointmentReminderTextsEnabled") != null) {
                if (r.flag("appointmentReminderTextsEnabled") && s(m, "phoneNumber") == null) {
                    throw s.fail(400, "VALIDATION_ERROR", "Text reminders need a phone number");
                }
                m.addProperty("appointmentReminderTextsEnabled", r.flag("appointmentReminderTextsEnabled"));
            }
            return member(s, m);
        });
        s.on("PUT", "/restws/api/member/{id}/legalResidence", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            if (state(s, r.need("state")) == null || country(s, r.need("country")) == null) {
                throw s.fail(400, "VALIDATION_ERROR", "Unknown state " + r.get("state"));
            }
            m.addProperty("_state", r.get("state"));
            m.addProperty("_country", r.get("country"));
            return s.o("country", r.get("country"), "state", r.get("state"));
        });
        s.on("PUT", "/restws/api/member/{id}/pushToken", MEMBER, r -> {
            r.own(r.p(1)).addProperty("_pushToken", r.need("token"));
            return 204;
        });
        s.on("GET", "/restws/mem/entities/member/checkForUpdates", MEMBER, r -> {
            JsonObject m = r.acct;
            long since = r.get("appointmentsSince") == null ? 0 : Long.parseLong(r.get("appointmentsSince"));
            long changed = m.has("_appointmentsChanged") ? l(m, "_appointmentsChanged") : s.started;
            List<JsonObject> upcoming = appointments(s, m);
            JsonArray reminders = new JsonArray();
            upcoming.stream().filter(e -> "ON_TIME".equals(Visits.checkIn(s, e))).forEach(e -> reminders.add(
                    s.o("engagementId", s.ident(s(e, "id")), "scheduledStartTimestamp", l(e, "_start"))));
            return s.o("inbox", s.o("unreadCount", unread(s, m)), "appointmentReminders", reminders,
                    "appointmentsModified", since > 0 && since < changed, "appointmentsTimestamp", changed,
                    "appointmentCount", upcoming.size(), "notifyLinkDependent", !shares(s, m).isEmpty());
        });
        s.on("GET", "/restws/api/member/{id}/appointmentReadiness", MEMBER, r -> readiness(s, r.own(r.p(1))));
        s.on("PUT", "/restws/api/member/{id}/appointmentReadiness", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            if (r.get("engagementId") != null) {
                s.find("eng-", r.get("engagementId"));
            }
            m.addProperty("_techCheckPassed", r.flag("techCheckPassed"));
            return readiness(s, m);
        });

        s.on("GET", "/restws/api/member/{id}/dependents", MEMBER, r -> dependents(s, r.own(r.p(1))));
        s.on("POST", "/restws/api/member/{id}/dependents", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            LocalDate dob;
            try {
                dob = LocalDate.parse(r.need("dob"));
            } catch (RuntimeException e) {
                throw s.fail(400, "VALIDATION_ERROR", "Date of birth must be yyyy-MM-dd");
            }
            int age = Period.between(dob, LocalDate.now()).getYears();
            if (dob.isAfter(LocalDate.now()) || age >= 18) {
                throw s.fail(400, "VALIDATION_ERROR", "A dependent must be under 18");
            }
            if (!b(dependents(s, m), "canAddDependents")) {
                throw s.fail(400, "VALIDATION_ERROR", "No more dependents can be added");
            }
            String first = r.need("firstName").trim(), last = r.need("lastName").trim();
            if (list(m, "_dependents").stream().anyMatch(d -> first.equalsIgnoreCase(s(d, "firstName"))
                    && last.equalsIgnoreCase(s(d, "lastName")) && dob.toString().equals(s(d, "dob")))) {
                throw s.fail(409, "VALIDATION_ERROR", "This dependent already exists");
            }
            if (!r.need("gender").matches("[MF]")) {
                throw s.fail(400, "VALIDATION_ERROR", "Gender must be M or F");
            }
            JsonObject d = s.put(s.o("id", s.newId("dep-"), "firstName", first, "lastName", last,
                    "middleInitial", r.get("middleInitial"), "dob", dob.toString(), "gender", r.get("gender")));
            arr(m, "_dependents").add(d);
            return new MemberServer.Out(201, s.o("dependent", s.pub(d)));
        });
        s.on("GET", "/restws/api/member/{id}/dependents/unshared", MEMBER, r -> {
            List<JsonObject> pending = shares(s, r.own(r.p(1)));
            if (pending.isEmpty()) {
                return 204;
            }
            JsonObject share = pending.get(0);
            return s.o("requestorId", s(share, "requestorId"), "requestorName", s(share, "requestorName"),
                    "requestorGender", s(share, "requestorGender"), "notificationId", s(share, "id"),
                    "dependents", s.o("existing", s.pub(share.get("_dependents")), "canAddDependents", false));
        });
        s.on("PUT", "/restws/api/member/{id}/dependents/share", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            JsonObject share = s.find("share-", r.need("notificationId"));
            if (!shares(s, m).contains(share)) {
                throw s.fail(404, "NOT_FOUND", "No such request");
            }
            share.addProperty("_answered", true);
            if (r.flag("grant")) {
                for (JsonObject d : list(share, "_dependents")) {
                    d.addProperty("proxies", s(share, "requestorName"));
                    arr(m, "_dependents").add(d);
                }
            }
            return 204;
        });

        s.on("GET", "/restws/api/member/{id}/secureMessages", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            List<JsonObject> mine = messages(s, m);
            mine.sort(Comparator.comparingLong(x -> -l(x, "timestamp")));
            return s.o("secureMessages", s.pub(s.array(mine)), "unreadCount", unread(s, m));
        });
        s.on("POST", "/restws/api/member/{id}/secureMessages", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            JsonObject p = s.opt("prv-", r.get("providerId"));
            if (p != null && !b(p, "_acceptsMessages")) {
                throw s.fail(400, "VALIDATION_ERROR", "This provider does not accept messages");
            }
            if (r.need("subject").length() > 100) {
                throw s.fail(400, "VALIDATION_ERROR", "Subject is too long");
            }
            JsonObject msg = s.put(s.o("id", s.newId("msg-"), "_member", s(m, "id"), "_provider", r.get("providerId"),
                    "subject", r.get("subject"), "body", r.need("body"), "senderName", s(m, "firstName") + " " + s(m, "lastName"),
                    "topicType", p == null ? "SUPPORT" : "PROVIDER", "timestamp", s.now(), "read", true));
            arr(s.data, "secureMessages").add(msg);
            return new MemberServer.Out(201, s.pub(msg));
        });
        s.on("PUT", "/restws/api/member/{id}/secureMessages/{msg}/read", MEMBER, r -> {
            JsonObject msg = s.find("msg-", r.p(2));
            if (!messages(s, r.own(r.p(1))).contains(msg)) {
                throw s.fail(404, "NOT_FOUND", "No such message");
            }
            msg.addProperty("read", true);
            return 204;
        });

        s.on("GET", "/restws/api/member/{id}/appointments", MEMBER, r -> s.o("appointments",
                s.array(appointments(s, r.own(r.p(1))).stream().map(e -> Visits.appointment(s, e)).collect(Collectors.toList()))));
        s.on("GET", "/restws/api/appointment/{id}", MEMBER, r -> Visits.appointment(s, appointment(s, r, r.p(1))));
        s.on("POST", "/restws/api/appointment/{id}/cancel", MEMBER, r -> {
            JsonObject e = appointment(s, r, r.p(1));
            if (!"EARLY".equals(Visits.checkIn(s, e)) || !"SCHEDULED".equals(s(e, "_state"))) {
                throw s.fail(409, "ENG_INVALID_DISPOSITION", "Only an appointment that has not begun can be cancelled");
            }
            e.addProperty("_state", "CANCELLED");
            r.acct.addProperty("_appointmentsChanged", s.now());
            return 204;
        });
        s.on("POST", "/restws/api/member/{id}/appointmentRequest", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            JsonObject pr = Providers.practiceOf(s, r, r.need("practiceId"));
            JsonObject p = s.find("prv-", r.need("providerId"));
            long at = s.instant(r.need("appointmentDate"));
            ZoneId zone = r.zone();
            if (!Providers.slots(s, p, MemberServer.startOfDay(zone, at).toLocalDate(), zone).contains(MemberServer.iso(at, zone))) {
                throw s.fail(409, "APPOINTMENT_UNAVAILABLE", "This time is no longer available");
            }
            if (b(pr, "paymentRequiredForScheduledVisits") && m.get("_card") == null) {
                throw s.fail(400, "CREDIT_CARD_VALIDATION_ERROR", "A payment card is required for this practice");
            }
            arr(p, "_booked").add(at);
            JsonObject e = Visits.engagement(s, m, p, null, Visits.patient(s, m, r.get("dependentId")));
            e.addProperty("_state", "SCHEDULED");
            e.addProperty("_start", at);
            e.addProperty("phoneNumber", phone(s, r.get("phoneNumber")));
            e.addProperty("_reminderMinutes", r.get("minutesBeforeReminder"));
            m.addProperty("_appointmentsChanged", s.now());
            return new MemberServer.Out(201, Visits.appointment(s, e));
        });

        s.on("GET", "/restws/api/member/{id}/payment", MEMBER, r -> {
            JsonObject card = r.own(r.p(1)).getAsJsonObject("_card");
            if (card == null) {
                throw s.fail(404, "PAYMENT_METHOD_NOT_FOUND", "No payment method on file");
            }
            return s.o("payment", s.o("lastDigits", s(card, "lastDigits"), "type", s(card, "name"), "expired", expired(card)));
        });
        s.on("PUT", "/restws/api/member/{id}/payment", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            JsonObject req = s.gson.fromJson(r.json, JsonObject.class);
            JsonObject card = card(s, req == null ? new JsonObject() : req, "nameOnCard", "creditCardSecCode");
            m.add("_card", card);
            return s.o("payment", s.o("lastDigits", s(card, "lastDigits"), "type", s(card, "name"), "expired", false));
        });
        s.on("GET", "/restws/api/creditCards", MEMBER, r -> s.o("creditCards", s.data.get("creditCards")));

        s.on("PUT", "/restws/api/member/{id}/subscription", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            JsonObject patient = Visits.patient(s, m, r.get("dependentId"));
            JsonObject sub = s.gson.fromJson(r.json, JsonObject.class), old = patient.getAsJsonObject("subscription");
            if (old != null && b(old, "feedControlled")) {
                throw s.fail(400, "VALIDATION_HP_FEED_CONTROLLED", "This health plan is managed by your employer");
            }
            JsonObject updated = old == null ? new JsonObject() : old.deepCopy();
            if (sub != null) {
                sub.entrySet().forEach(en -> updated.add(en.getKey(), en.getValue()));
            }
            if (s(updated, "subscriberId") == null || s(updated, "subscriberId").trim().isEmpty()) {
                throw s.fail(400, "VALIDATION_ENROLLMENT_ERROR", "The subscriber id is required");
            }
            updated.addProperty("subscriberInfoValid", true);
            patient.add("subscription", updated);
            // The patient's visits not yet started have their eligibility checked again with this plan.
            list(s.data, "engagements").stream().filter(e -> s(m, "id").equals(s(e, "_member")) && "CREATED".equals(s(e, "_state"))
                    && Visits.patient(s, m, s(e, "_dependent")) == patient).forEach(e -> {
                        e.remove("eligRequestStatus");
                        e.remove("eligRequestError");
                        e.addProperty("costCalculationStatus", "PROCESSING");
                    });
            return updated.equals(old) ? 304 : s.pub(updated);
        });
        s.on("GET", "/restws/api/member/{id}/healthPlan/{plan}/cardImage", MEMBER, r -> {
            JsonObject m = r.own(r.p(1));
            boolean known = list(m, "_dependents").stream().map(d -> d.getAsJsonObject("subscription")).anyMatch(sub -> r.p(2).equals(s(sub, "healthPlanId")))
                    || r.p(2).equals(s(m.getAsJsonObject("subscription"), "healthPlanId"));
            if (!known) {
                throw s.fail(404, "NOT_FOUND", "No such health plan");
            }
            return Base64.getEncoder().encodeToString(s.image(r.p(2)));
        });
    }

    // ---- views and checks

    static JsonObject member(MemberServer s, JsonObject m) {
        JsonObject o = s.pubObj(m);
        o.add("addressState", state(s, s(m, "_addressState")));
        o.add("alternateAddressState", state(s, s(m, "_alternateAddressState")));
        o.add("state", state(s, s(m, "_state")));
        o.add("country", country(s, s(m, "_country")));
        return o;
    }

    static JsonObject country(MemberServer s, String code) {
        return list(s.data.getAsJsonObject("config"), "countries").stream().filter(c -> s(c, "code").equals(code)).findFirst().orElse(null);
    }

    static JsonObject state(MemberServer s, String code) {
        return list(s.data.getAsJsonObject("config"), "countries").stream().flatMap(c -> list(c, "states").stream())
                .filter(st -> s(st, "code").equals(code)).findFirst().orElse(null);
    }

    static JsonObject dependents(MemberServer s, JsonObject m) {
        int count = arr(m, "_dependents").size();
        JsonObject self = s.o("id", s.ident(s(m, "id")), "firstName", s(m, "firstName"), "middleInitial", s(m, "middleInitial"),
                "lastName", s(m, "lastName"), "dob", s(m, "dob"), "subscription", s.pub(m.get("subscription")));
        return s.o("member", self, "existing", s.pub(arr(m, "_dependents")), "canAddDependents", count < s.data.get("maxDependents").getAsInt());
    }

    static List<JsonObject> shares(MemberServer s, JsonObject m) {
        return list(s.data, "shareRequests").stream().filter(x -> s(m, "id").equals(s(x, "_member")) && !b(x, "_answered"))
                .collect(Collectors.toList());
    }

    static List<JsonObject> messages(MemberServer s, JsonObject m) {
        return list(s.data, "secureMessages").stream().filter(x -> s(m, "id").equals(s(x, "_member"))).collect(Collectors.toList());
    }

    static long unread(MemberServer s, JsonObject m) {
        return messages(s, m).stream().filter(x -> !b(x, "read")).count();
    }

    /** The member's appointments from today on that are not cancelled or over, soonest first. */
    static List<JsonObject> appointments(MemberServer s, JsonObject m) {
        long today = MemberServer.startOfDay(ZoneId.systemDefault(), s.now()).toInstant().toEpochMilli();
        return list(s.data, "engagements").stream().filter(e -> s(m, "id").equals(s(e, "_member")) && e.has("_start")
                && l(e, "_start") >= today && !List.of("CANCELLED", "FINISHED").contains(s(e, "_state")))
                .sorted(Comparator.comparingLong(e -> l(e, "_start"))).collect(Collectors.toList());
    }

    static JsonObject appointment(MemberServer s, MemberServer.Req r, String id) {
        JsonObject e = s.find("eng-", id);
        if (!s(r.acct, "id").equals(s(e, "_member")) || !e.has("_start")) {
            throw s.fail(404, "NOT_FOUND", "No such appointment");
        }
        return e;
    }

    static JsonObject readiness(MemberServer s, JsonObject m) {
        boolean enrolled = !appointments(s, m).isEmpty();
        Boolean passed = m.has("_techCheckPassed") ? b(m, "_techCheckPassed") : null;
        return s.o("appointmentReadiness", s.o("enrolled", enrolled, "techCheckEnabled", true, "techCheckPassed", passed,
                "readyForAppointment", !enrolled || Boolean.TRUE.equals(passed)));
    }

    static String phone(MemberServer s, String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.length() != 10) {
            throw s.fail(400, "VALIDATION_ERROR", "A phone number has 10 digits");
        }
        return digits;
    }

    static boolean expired(JsonObject card) {
        return YearMonth.of((int) l(card, "year"), (int) l(card, "month") + 1).isBefore(YearMonth.now());
    }

    /** Checks a card as the app sends it (month 0-11) and returns the record kept on file. */
    static JsonObject card(MemberServer s, JsonObject req, String nameKey, String cvvKey) {
        String number = String.valueOf(s(req, "creditCardNumber")).replaceAll("[ -]", "");
        JsonObject type = list(s.data, "creditCards").stream().filter(c -> number.matches(s(c, "regex"))).findFirst().orElse(null);
        String problem = type == null ? "Card number is not a supported card"
                : !luhn(number) ? "Card number is not valid"
                : String.valueOf(s(req, cvvKey)).length() != l(type, "cvvLength") ? "Security code is not valid"
                : s(req, nameKey) == null || s(req, nameKey).trim().isEmpty() ? "Name on card is required"
                : !String.valueOf(s(req, "creditCardZip")).matches("\\d{5}") ? "Zip code is not valid"
                : l(req, "creditCardMonth") < 0 || l(req, "creditCardMonth") > 11 ? "Expiration month is not valid" : null;
        JsonObject card = problem != null ? null : s.o("name", s(type, "name"), "resourceName", s(type, "resourceName"),
                "lastDigits", number.substring(number.length() - 4), "month", l(req, "creditCardMonth"), "year", l(req, "creditCardYear"),
                "declined", arr(s.data, "declinedCards").contains(new JsonPrimitive(number)));
        if (problem == null && expired(card)) {
            problem = "Card has expired";
        }
        if (problem != null) {
            throw s.fail(400, "CREDIT_CARD_VALIDATION_ERROR", problem);
        }
        return card;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }
}
