// Stand-in for the member REST service: visits from intake to wrap-up (its provider side accepts on its own), matchmaker, guests.
package memberserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static memberserver.MemberServer.ANON;
import static memberserver.MemberServer.MEMBER;
import static memberserver.MemberServer.VIDEO;
import static memberserver.MemberServer.arr;
import static memberserver.MemberServer.b;
import static memberserver.MemberServer.d;
import static memberserver.MemberServer.l;
import static memberserver.MemberServer.list;
import static memberserver.MemberServer.s;

final class Visits {
    private static final long MINUTE = 60_000;
    private static final int START_MARGIN = 15, LATE_AFTER = 30, WAIT_LIMIT = 30, EXTENSION = 10, EXPIRES_AFTER = 60,
            SPEED_PASS_DAYS = 7, BILLABLE_AFTER = 2;
    private static final List<String> COMPLETED = List.of("MEMBER_END", "PROVIDER_END", "ENGAGEMENT_EXPIRED", "MEMBER_DISCONNECT_POST_THRESHOLD");
    private static final String ENG = "/restws/mem/entities/vidyoEngagement";

    private Visits() {
    }

    static void routes(MemberServer s) {
        for (JsonObject e : list(s.data, "engagements")) {
            long at = s.started + l(e, "_minutesFromNow") * MINUTE;
            if ("SCHEDULED".equals(s(e, "_state"))) {
                e.addProperty("_start", at);
            } else {
                List.of("_created", "_connected", "_ended").forEach(k -> e.addProperty(k, at));
                price(s, e);
                e.add("_video", login(s, e, "vu-"));
            }
        }

        s.on("GET", ENG + "/builder", MEMBER, r -> builder(s, r));
        s.on("POST", ENG, MEMBER, r -> {
            JsonObject from = r.get("transferFromEngagementId") == null ? null : mine(s, r, r.get("transferFromEngagementId"));
            JsonObject p = s.opt("prv-", r.get("providerId")), sp = s.opt("ods-", r.get("onDemandSpecialtyId"));
            JsonObject e = create(s, r, p, sp, patient(s, r.acct, from != null ? s(from, "_dependent") : r.get("dependentId")));
            if (from != null) {
                e.addProperty("quickTransfer", r.flag("quickTransfer"));
                e.addProperty("transferCostChanged", d(e, "engagementCost") != d(from, "engagementCost"));
            }
            if (from != null && r.flag("quickTransfer")) {
                copyIntake(from, e);
            } else {
                JsonObject intake = practice(s, e).getAsJsonObject("_intake");
                if (sp == null && !r.all("disclaimerIds").contains(s(intake.getAsJsonObject("privacyDisclaimer"), "id"))) {
                    throw s.fail(400, "ENG_GENERIC_FAILURE", "The privacy notice must be accepted");
                }
                intake(r, e);
            }
            return new MemberServer.Out(201, info(s, e));
        });
        s.on("POST", ENG + "/speedPassCopyEngagement", MEMBER, r -> {
            JsonObject prev = mine(s, r, r.need("prevEngagementId"));
            JsonObject p = s.opt("prv-", r.get("providerId")), sp = s.opt("ods-", r.get("onDemandSpecialtyId"));
            if (prev != speedPass(s, r.acct, p, sp)) {
                throw s.fail(400, "ENG_GENERIC_FAILURE", "That visit cannot be reused");
            }
            JsonObject e = create(s, r, p, sp, patient(s, r.acct, s(prev, "_dependent")));
            copyIntake(prev, e);
            e.addProperty("providerSearchType", r.get("providerSearchType"));
            return new MemberServer.Out(201, info(s, e));
        });
        s.on("GET", ENG + "/speedPassEligibility", MEMBER, r -> {
            JsonObject p = s.opt("prv-", r.get("providerId")), sp = s.opt("ods-", r.get("onDemandSpecialtyId"));
            JsonObject prev = speedPass(s, r.acct, p, sp);
            return s.o("engagementId", prev == null ? null : s.ident(s(prev, "id")), "isSpeedPassEligible", prev != null,
                    "isCancelled", false, "isWaived", prev != null && d(prev, "engagementCost") == 0,
                    "dependent", prev == null ? null : dependent(s, prev), "hasDependents", arr(r.acct, "_dependents").size() > 0,
                    "legalEntity", sp == null ? null : sp.get("_legalEntity"));
        });
        s.on("POST", ENG + "/{id}/updateEngagement", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            String checkIn = checkIn(s, e);
            if (!List.of("SCHEDULED", "CREATED").contains(s(e, "_state")) || !e.has("_start")) {
                throw s.fail(410, "ENG_INVALID_DISPOSITION", "This appointment can no longer be started");
            } else if ("LATE".equals(checkIn)) {
                throw s.fail(410, "ENG_EXPIRED", "This appointment has expired");
            } else if (!"ON_TIME".equals(checkIn)) {
                throw s.fail(410, "ENG_INVALID_DISPOSITION", "It is too early to start this appointment");
            }
            intake(r, e);
            e.addProperty("feedbackQuestion", r.get("feedbackQuestion"));
            e.addProperty("feedbackAnswer", r.get("feedbackAnswer"));
            e.addProperty("_state", "CREATED");
            price(s, e);
            return info(s, e);
        });
        s.on("GET", ENG + "/{id}/costStatus", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            if ("PROCESSING".equals(s(e, "costCalculationStatus"))) {
                double copay = d(patient(s, s.ids.get(s(e, "_member")), s(e, "_dependent")).getAsJsonObject("subscription"), "copay");
                e.addProperty("_fullCost", Math.min(copay, d(e, "_fullCost")));
                setCost(e, d(e, "_fullCost"));
                e.addProperty("costCalculationStatus", "COMPLETED");
            }
            return info(s, e);
        });
        s.on("PUT", ENG + "/{id}/cancelEligibilityCheck", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            if (!"PROCESSING".equals(s(e, "costCalculationStatus"))) {
                throw s.fail(409, "ENG_INVALID_DISPOSITION", "No eligibility check is running");
            }
            e.addProperty("costCalculationStatus", "COMPLETED");
            e.addProperty("eligRequestStatus", "CANCELLED");
            return 204;
        });
        s.on("PUT", "/restws/mem/entities/engagement/{id}/applyCoupon", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            JsonObject coupon = list(s.data, "coupons").stream().filter(c -> s(c, "couponCode").equalsIgnoreCase(r.need("couponCode").trim()))
                    .findFirst().orElseThrow(() -> s.fail(400, "COUPON_INVALID", "This coupon code is not valid"));
            if (!b(e, "allowCouponCode") || !"CREATED".equals(s(e, "_state"))) {
                throw s.fail(400, "COUPON_INVALID", "A coupon cannot be applied to this visit");
            }
            double cost = Math.max(0, d(e, "_fullCost") - d(coupon, "_discount"));
            setCost(e, cost);
            e.addProperty("couponCode", s(coupon, "couponCode"));
            if (b(coupon, "residencyOverride")) {
                e.addProperty("residencyCheckRequired", false);
            }
            return s.o("couponCode", s(coupon, "couponCode"), "newCost", cost, "newExtensionCopay", d(e, "engagementExtensionCost"),
                    "newZeroCostEngagement", cost == 0, "residencyOverride", b(coupon, "residencyOverride"));
        });
        s.on("PUT", "/restws/mem/entities/engagement/{id}/updateMemberBilling", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            JsonObject req = new JsonObject();
            r.params.forEach((k, v) -> req.addProperty(k, v.get(0)));
            JsonObject card = Account.card(s, req, "creditCardName", "cvvCode");
            if (r.get("creditCardResource") != null && !r.get("creditCardResource").equals(s(card, "resourceName"))) {
                throw s.fail(400, "CREDIT_CARD_VALIDATION_ERROR", "The card number does not match the card type");
            }
            e.add("_card", card);
            r.acct.add("_card", card);
            return paymentMethod(card);
        });
        s.on("PUT", ENG + "/{id}/startEngagement", MEMBER, r -> start(s, r, mine(s, r, r.p(1))));
        s.on("GET", ENG + "/{id}/status", MEMBER, r -> status(s, mine(s, r, r.p(1)),
                r.get("chatOrdinal") == null ? -1 : Long.parseLong(r.get("chatOrdinal"))));
        s.on("PUT", ENG + "/{id}/memberConnected", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            if ("READY".equals(s(e, "_state"))) {
                e.addProperty("_state", "IN_PROGRESS");
                e.addProperty("_connected", s.now());
            } else if (!"IN_PROGRESS".equals(s(e, "_state"))) {
                throw s.fail(410, "ENG_INVALID_DISPOSITION", "The visit is not ready");
            }
            return 204;
        });
        s.on("PUT", ENG + "/{id}/endEngagement", MEMBER, r -> {
            JsonObject e = open(s, r);
            finish(s, e, "WAITING".equals(s(e, "_state")) ? "MEMBER_CANCEL" : "MEMBER_END");
            return 204;
        });
        s.on("PUT", ENG + "/{id}/cancelEngagement", MEMBER, r -> {
            finish(s, open(s, r), "MEMBER_CANCEL");
            return 204;
        });
        s.on("PUT", ENG + "/{id}/videoFailure", MEMBER, r -> {
            JsonObject e = open(s, r);
            boolean billable = "IN_PROGRESS".equals(s(e, "_state")) && s.now() - l(e, "_connected") > BILLABLE_AFTER * MINUTE;
            finish(s, e, String.valueOf(r.get("reason")).startsWith("provider") ? "PROVIDER_DISCONNECT"
                    : billable ? "MEMBER_DISCONNECT_POST_THRESHOLD" : "MEMBER_DISCONNECT_PRE_THRESHOLD");
            return 204;
        });
        s.on("PUT", ENG + "/{id}/extendEngagement", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            if (!extensionOffered(s, e)) {
                throw s.fail(409, "ENG_INVALID_DISPOSITION", "No extension is offered");
            }
            e.addProperty("_extension", r.flag("extend"));
            if (r.flag("extend")) {
                e.addProperty("_extMinutes", EXTENSION);
            }
            return 204;
        });
        s.on("POST", ENG + "/{id}/inviteGuest", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            String email = r.need("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw s.fail(400, "VALIDATION_ERROR", "Not an e-mail address");
            } else if (!List.of("READY", "IN_PROGRESS").contains(s(e, "_state"))) {
                throw s.fail(410, "ENG_INVALID_DISPOSITION", "The visit is not in progress");
            } else if (invitesLeft(s, e) <= 0) {
                throw s.fail(400, "VALIDATION_ERROR", "No more guests can be invited");
            } else if (list(e, "_invites").stream().anyMatch(i -> email.equalsIgnoreCase(s(i, "email")))) {
                throw s.fail(409, "VALIDATION_ERROR", "This guest is already invited");
            }
            arr(e, "_invites").add(s.put(s.o("id", s.newId("inv-"), "email", email, "_engagement", s(e, "id"))));
            return 204;
        });
        s.on("GET", ENG + "/{id}/wrapUp", MEMBER, r -> {
            JsonObject e = mine(s, r, r.p(1));
            if (!"FINISHED".equals(s(e, "_state"))) {
                throw s.fail(409, "ENG_INVALID_DISPOSITION", "The visit has not ended");
            }
            double charged = COMPLETED.contains(s(e, "endReason")) ? d(e, "engagementCost") + (b(e, "_extension") ? d(e, "engagementExtensionCost") : 0) : 0;
            return s.o("engagementId", s.ident(s(e, "id")), "provider", Providers.provider(s, s.ids.get(s(e, "_provider")), null, null),
                    "endReason", s(e, "endReason"), "amountCharged", charged, "minutes", (l(e, "_ended") - l(e, "_connected")) / MINUTE,
                    "deferredBillingWrapUpText", s(e, "deferredBillingWrapUpText"));
        });
        s.on("POST", ENG + "/{id}/chatItem", MEMBER, r -> {
            JsonObject e = open(s, r);
            chat(s, e, s(r.acct, "firstName"), r.need("text"));
            return chatSince(s, e, r.get("chatOrdinal") == null ? -1 : Long.parseLong(r.get("chatOrdinal")));
        });
        s.on("PUT", ENG + "/{id}/cancelBeforeTransfer", MEMBER, r -> {
            JsonObject e = open(s, r);
            JsonObject target = s.find("prv-", r.need("transferToProviderId"));
            if (!Providers.online(s, target)) {
                JsonObject other = Providers.providersOf(s, practice(s, e)).stream().filter(p -> p != target && Providers.online(s, p)
                        && !s(p, "id").equals(s(e, "_provider")) && s(p, "_specialty").equals(s(target, "_specialty"))).findFirst().orElse(null);
                return new MemberServer.Out(409, s.o("providerAvailable", false, "eligibleForQuickTransfer", other != null && d(other, "_cost") == d(target, "_cost"),
                        "transferToProvider", Providers.provider(s, other, null, null)));
            }
            finish(s, e, "MEMBER_CANCEL");
            return 204;
        });
        s.on("PUT", ENG + "/{id}/declineSuggestedTransfer", MEMBER, r -> {
            mine(s, r, r.p(1)).addProperty("_suggestDeclined", true);
            if (r.flag("dontSuggestTransferAgain")) {
                r.acct.addProperty("_noTransferSuggestions", true);
            }
            return 204;
        });
        s.on("PUT", "/restws/api/engagement/{id}/account/{account}/videoMetrics/consumerApp", ANON, r -> {
            JsonObject e = s.find("eng-", r.p(1));
            JsonObject metrics = new JsonObject();
            r.params.forEach((k, v) -> metrics.addProperty(k, v.get(0)));
            arr(e, "_metrics").add(metrics);
            return 204;
        });
        s.on("GET", "/restws/api/vidyo/myAccount", VIDEO, r -> {
            JsonObject login = s.ids.get(r.user);
            JsonObject e = s.ids.get(s(login, "_engagement"));
            return s.o("memberStatus", "FINISHED".equals(s(e, "_state")) ? "Offline" : "Online", "requestEid", "room-" + s(e, "id"));
        });

        s.on("POST", "/restws/mem/commands/matchmakerCommand/createRequest", MEMBER, r -> {
            JsonObject sp = s.find("ods-", r.need("onDemandSpecialtyId"));
            if (request(s, r.acct) != null) {
                throw s.fail(409, "MATCHMAKER_REQUEST_EXISTS", "A search is already running");
            }
            patient(s, r.acct, r.get("dependentId"));
            String lang = r.need("languageSpoken");
            List<String> candidates = specialists(s, r.acct, sp).stream().filter(p -> lang.endsWith("systemSettings")
                    || arr(p, "_languages").toString().contains('"' + lang.replace("enum.lang.", "") + '"'))
                    .map(p -> s(p, "id")).collect(Collectors.toList());
            JsonObject req = s.o("_polls", 0, "_candidates", candidates);
            r.acct.add("_matchmaker", req);
            return s.o("matchmakerStatus", "CREATED", "firstAvailSearchStartTm", MemberServer.iso(s.now(), r.zone()));
        });
        s.on("GET", "/restws/mem/commands/matchmakerCommand/requestStatus", MEMBER, r -> {
            JsonObject req = request(s, r.acct);
            if (req == null) {
                throw s.fail(410, "MATCHMAKER_NO_TICKET_AVAILABLE", "The search has ended");
            }
            long polls = l(req, "_polls") + 1;
            req.addProperty("_polls", polls);
            JsonArray candidates = arr(req, "_candidates");
            String end = MemberServer.iso(s.now(), r.zone());
            if (candidates.size() == 0) {
                r.acct.remove("_matchmaker");
                return s.o("matchmakerStatus", "PROVIDER_LIST_EXHAUSTED", "firstAvailProvAskCount", 0, "firstAvailSearchEndTm", end);
            } else if (polls == 1) {
                return s.o("matchmakerStatus", "TICKET_ACQUIRED");
            }
            JsonObject p = s.ids.get(candidates.get(0).getAsString());
            JsonObject provider = Providers.provider(s, p, null, null), info = Providers.info(s, p, r.acct, null, r.zone());
            if (polls == 2) {
                return s.o("matchmakerStatus", "CONTACTING_PROVIDER", "provider", provider, "providerInfo", info);
            }
            r.acct.remove("_matchmaker");
            return s.o("matchmakerStatus", "PROVIDER_ACCEPTED", "provider", provider, "providerInfo", info,
                    "providerSearchType", "FIRST_AVAILABLE", "firstAvailProvAskCount", 1, "firstAvailSearchEndTm", end);
        });
        s.on("POST", "/restws/mem/commands/matchmakerCommand/cancelRequest", MEMBER, r -> {
            if (request(s, r.acct) == null) {
                throw s.fail(404, "NOT_FOUND", "No search is running");
            }
            r.acct.remove("_matchmaker");
            return 204;
        });

        s.on("GET", "/restws/mem/entities/healthSummary", MEMBER, r -> {
            JsonObject patient = patient(s, r.acct, r.get("dependentId"));
            JsonObject health = health(s, patient);
            return s.o("firstName", s(patient, "firstName"), "lastName", s(patient, "lastName"), "dob", s(patient, "dob"),
                    "conditions", health.get("conditions"), "allergies", health.get("allergies"), "medications", health.get("medications"),
                    "vitals", health.get("vitals"), "documents", s.pub(arr(patient, "_documents")));
        });
        for (String part : List.of("healthHistory", "medications", "vitals")) {
            s.on("PUT", "/restws/mem/entities/healthSummary/" + part, MEMBER, r -> {
                JsonObject health = health(s, patient(s, r.acct, r.get("dependentId")));
                JsonElement body = s.gson.fromJson(r.json, JsonElement.class);
                if (body == null || body.isJsonNull()) {
                    throw s.fail(400, "VALIDATION_ERROR", "Nothing to update");
                } else if (part.equals("healthHistory")) {
                    body.getAsJsonObject().entrySet().forEach(en -> health.add(en.getKey(), en.getValue()));
                } else {
                    health.add(part, body);
                }
                return 204;
            });
        }
        s.on("POST", "/restws/mem/entities/healthSummary/documentRecord", MEMBER, r -> {
            JsonObject patient = patient(s, r.acct, r.get("dependentId"));
            byte[] media = r.files.get("media");
            String type = String.valueOf(r.get("mimeType"));
            if (media == null || media.length == 0 || !type.startsWith("image/") && !type.equals("application/pdf")) {
                throw s.fail(400, "FILE_TYPE_INVALID", "Only pictures and PDF files can be attached");
            }
            // This virus scan only matches the EICAR standard test string, so any other content
            // passes. A real antivirus scanner flags that test string too, but it also rejects
            // actual malware.
            if (new String(media, StandardCharsets.ISO_8859_1).contains("EICAR-STANDARD-ANTIVIRUS-TEST-FILE")) {
                throw s.fail(400, "FILE_VIRUS_SCAN_FAILED", "The file did not pass the virus scan");
            }
            JsonObject doc = s.put(s.o("id", s.newId("doc-"), "name", r.get("filename"), "mimeType", type, "size", media.length,
                    "timestamp", s.now(), "_owner", s(patient, "id")));
            arr(patient, "_documents").add(doc);
            return new MemberServer.Out(201, s.pub(doc));
        });
        s.on("DELETE", "/restws/mem/entities/healthSummary/documentRecord/{id}", MEMBER, r -> {
            JsonObject doc = s.find("doc-", r.p(1));
            JsonObject owner = patient(s, r.acct, s(r.acct, "id").equals(s(doc, "_owner")) ? null : s(doc, "_owner"));
            arr(owner, "_documents").remove(doc);
            s.ids.remove(r.p(1));
            return 204;
        });

        s.on("POST", "/restws/api/videoParticipant", ANON, r -> {
            JsonObject inv = s.find("inv-", r.need("id"));
            if (!s(inv, "email").equalsIgnoreCase(r.need("email").trim())) {
                throw s.fail(403, "ACCESS_DENIED", "This invitation was sent to another e-mail address");
            } else if ("FINISHED".equals(s(s.ids.get(s(inv, "_engagement")), "_state"))) {
                throw s.fail(400, "ENG_EXPIRED", "This visit has ended");
            }
            inv.addProperty("name", r.need("name"));
            return new MemberServer.Out(201, participant(s, inv));
        });
        s.on("GET", "/restws/api/videoParticipant/{id}", ANON, r -> participant(s, s.find("inv-", r.p(1))));
        s.on("PUT", "/restws/api/videoParticipant/{id}", ANON, r -> {
            JsonObject inv = s.find("inv-", r.p(1));
            inv.addProperty("_connected", s.now());
            return participant(s, inv);
        });
    }

    // ---- engagements

    static JsonObject engagement(MemberServer s, JsonObject m, JsonObject p, JsonObject sp, JsonObject patient) {
        JsonObject e = s.put(s.o("id", s.newId("eng-"), "_member", s(m, "id"), "_provider", s(p, "id"), "_specialty", s(sp, "id"),
                "_dependent", patient == m ? null : s(patient, "id"), "_created", s.now()));
        arr(s.data, "engagements").add(e);
        return e;
    }

    private static JsonObject create(MemberServer s, MemberServer.Req r, JsonObject p, JsonObject sp, JsonObject patient) {
        if (p == null && sp == null) {
            throw s.fail(400, "VALIDATION_ERROR", "A provider or a specialty is required");
        } else if (p != null && !Providers.online(s, p)) {
            throw s.fail(400, "PROVIDER_OFFLINE", "The provider is no longer available");
        } else if (p == null && specialists(s, r.acct, sp).isEmpty()) {
            throw s.fail(410, "MATCHMAKER_NO_TICKET_AVAILABLE", "No provider is available for this service right now");
        }
        Providers.practiceOf(s, r, p != null ? s(p, "_practice") : s(sp, "_practice"));
        JsonObject e = engagement(s, r.acct, p, sp, patient);
        e.addProperty("_state", "CREATED");
        e.addProperty("isFirstAvailableFlow", p == null);
        e.addProperty("providerSearchType", r.get("providerSearchType"));
        e.addProperty("_language", r.get("engagementLanguage"));
        price(s, e);
        return e;
    }

    private static void intake(MemberServer.Req r, JsonObject e) {
        e.add("_topics", r.strings("engagementTopicIds"));
        e.addProperty("_otherTopic", r.get("engagementTopic"));
        e.addProperty("_triage", r.get("triageIntakeId"));
        e.add("_triageAnswers", r.strings("triageIntakeAnswers"));
        e.addProperty("callback", r.get("callback"));
        e.addProperty("shareHealthSummary", r.flag("shareHealthSummary"));
        if (r.get("engagementLanguage") != null) {
            e.addProperty("_language", r.get("engagementLanguage"));
        }
    }

    private static void copyIntake(JsonObject from, JsonObject to) {
        List.of("_topics", "_otherTopic", "_triage", "_triageAnswers", "callback", "shareHealthSummary", "_language").forEach(k -> {
            if (from.has(k)) {
                to.add(k, from.get(k).deepCopy());
            }
        });
    }

    /** The member's own engagement, or 404. */
    static JsonObject mine(MemberServer s, MemberServer.Req r, String id) {
        JsonObject e = s.find("eng-", id);
        if (!s(r.acct, "id").equals(s(e, "_member"))) {
            throw s.fail(404, "NOT_FOUND", "No such visit");
        }
        return e;
    }

    private static JsonObject open(MemberServer s, MemberServer.Req r) {
        JsonObject e = mine(s, r, r.p(1));
        if (List.of("FINISHED", "CANCELLED", "SCHEDULED").contains(s(e, "_state"))) {
            throw s.fail(410, "ENG_INVALID_DISPOSITION", "The visit is not open");
        }
        return e;
    }

    static JsonObject patient(MemberServer s, JsonObject m, String dependentId) {
        return dependentId == null || dependentId.equals(s(m, "id")) ? m : list(m, "_dependents").stream()
                .filter(d -> dependentId.equals(s(d, "id"))).findFirst().orElseThrow(() -> s.fail(404, "NOT_FOUND", "No such dependent"));
    }

    private static JsonObject practice(MemberServer s, JsonObject e) {
        JsonObject p = s.ids.get(s(e, "_provider"));
        return s.ids.get(p != null ? s(p, "_practice") : s(s.ids.get(s(e, "_specialty")), "_practice"));
    }

    private static JsonObject dependent(MemberServer s, JsonObject e) {
        return s(e, "_dependent") == null ? null : s.pubObj(patient(s, s.ids.get(s(e, "_member")), s(e, "_dependent")));
    }

    private static List<JsonObject> specialists(MemberServer s, JsonObject m, JsonObject sp) {
        return Providers.providersOf(s, s.ids.get(s(sp, "_practice"))).stream()
                .filter(p -> Providers.online(s, p) && s(p, "_specialty").equals(s(sp, "_specialty")) && licensed(p, m))
                .sorted(Comparator.comparingInt(p -> Providers.waiting(s, p))).collect(Collectors.toList());
    }

    private static boolean licensed(JsonObject p, JsonObject m) {
        return arr(p, "_states").toString().contains('"' + s(m, "_state") + '"');
    }

    private static JsonObject request(MemberServer s, JsonObject m) {
        return m.getAsJsonObject("_matchmaker");
    }

    /** The member's most recent completed visit, within the speed pass window, with this provider or specialty. */
    private static JsonObject speedPass(MemberServer s, JsonObject m, JsonObject p, JsonObject sp) {
        if (!b(s.data.getAsJsonObject("config"), "enableSpeedPass")) {
            return null;
        }
        String specialty = sp != null ? s(sp, "_specialty") : null;
        return list(s.data, "engagements").stream().filter(e -> s(m, "id").equals(s(e, "_member")) && "FINISHED".equals(s(e, "_state"))
                && COMPLETED.contains(s(e, "endReason")) && s.now() - l(e, "_ended") < SPEED_PASS_DAYS * 24 * 60 * MINUTE
                && (p != null ? s(p, "id").equals(s(e, "_provider")) : specialty != null && e.has("_provider")
                && specialty.equals(s(s.ids.get(s(e, "_provider")), "_specialty"))))
                .max(Comparator.comparingLong(e -> l(e, "_ended"))).orElse(null);
    }

    /** The cost, eligibility and payment terms of an engagement, from its provider or specialty, practice and patient. */
    private static void price(MemberServer s, JsonObject e) {
        JsonObject p = s.ids.get(s(e, "_provider")), pr = practice(s, e);
        JsonObject patient = patient(s, s.ids.get(s(e, "_member")), s(e, "_dependent"));
        JsonObject sub = patient.getAsJsonObject("subscription");
        double cost = d(p != null ? p : s.ids.get(s(e, "_specialty")), "_cost");
        e.addProperty("_fullCost", cost);
        setCost(e, cost);
        e.addProperty("engagementExtensionCost", d(p, "_extCost"));
        e.addProperty("costCalculationStatus", sub != null && b(sub, "subscriberInfoValid") ? "PROCESSING" : "COMPLETED");
        if (sub != null && !b(sub, "subscriberInfoValid")) {
            e.addProperty("eligRequestStatus", "REQUEST_VALIDATION_RESPONSE");
            e.addProperty("eligRequestError", s(e, "_dependent") == null ? "INACCURATE_PRIMARY_SUBSCRIBER_INFO" : "INACCURATE_DEPENDENT_SUBSCRIBER_INFO");
        }
        e.addProperty("transferCostChanged", false);
        e.addProperty("allowCouponCode", b(pr, "_coupons"));
        e.addProperty("residencyCheckRequired", b(pr, "_residencyCheck") && cost > 0);
        e.addProperty("hasDeferredBillingEnabled", b(pr, "_deferredBilling"));
        e.addProperty("deferredBillingText", s(pr, "_deferredBillingText"));
        e.addProperty("deferredBillingWrapUpText", s(pr, "_deferredBillingWrapUpText"));
        if (p == null) {
            e.addProperty("paymentMessage", "Your card is charged only when a provider accepts your visit.");
        }
    }

    private static void setCost(JsonObject e, double cost) {
        e.addProperty("engagementCost", cost);
        e.addProperty("zeroCostEngagement", cost == 0);
    }

    private static JsonObject card(MemberServer s, JsonObject e) {
        return e.has("_card") ? e.getAsJsonObject("_card") : s.ids.get(s(e, "_member")).getAsJsonObject("_card");
    }

    private static JsonObject paymentMethod(JsonObject card) {
        JsonObject o = new JsonObject();
        o.addProperty("creditCardResource", s(card, "resourceName"));
        o.addProperty("lastDigits", s(card, "lastDigits"));
        o.addProperty("cardExpired", Account.expired(card));
        return o;
    }

    static JsonObject info(MemberServer s, JsonObject e) {
        JsonObject o = s.pubObj(e);
        o.add("engagementId", o.remove("id"));
        o.add("provider", Providers.provider(s, s.ids.get(s(e, "_provider")), null, null));
        o.add("dependent", dependent(s, e));
        o.add("dependentId", s.ident(s(e, "_dependent")));
        o.add("creditCards", s.data.get("creditCards"));
        JsonObject card = card(s, e);
        if (card != null) {
            o.add("paymentMethod", paymentMethod(card));
        }
        o.add("transferToProvider", Providers.provider(s, s.ids.get(s(e, "_transferTo")), null, null));
        return o;
    }

    private static Object start(MemberServer s, MemberServer.Req r, JsonObject e) {
        boolean appointment = e.has("_start");
        if (!"CREATED".equals(s(e, "_state"))) {
            throw s.fail(410, "ENG_INVALID_DISPOSITION", "This visit cannot be started");
        } else if (appointment ? "LATE".equals(checkIn(s, e)) : s.now() - l(e, "_created") > EXPIRES_AFTER * MINUTE) {
            throw s.fail(410, "ENG_EXPIRED", "This visit has expired");
        } else if ("PROCESSING".equals(s(e, "costCalculationStatus"))) {
            throw s.fail(409, "ENG_INVALID_DISPOSITION", "The cost is still being calculated");
        }
        if (r.get("providerId") != null && e.has("_specialty")) {
            JsonObject chosen = s.find("prv-", r.get("providerId"));
            if (!specialists(s, r.acct, s.ids.get(s(e, "_specialty"))).contains(chosen)) {
                throw s.fail(409, "PROVIDER_NOT_AVAILABLE", "The provider is no longer available");
            }
            e.addProperty("_provider", s(chosen, "id"));
            List.of("firstAvailSearchStartTm", "firstAvailSearchEndTm").forEach(k -> e.addProperty(k, r.get(k)));
            e.addProperty("firstAvailProvAskCount", r.get("firstAvailProvAskCount"));
            e.addProperty("isMatchmakerConversation", r.flag("matchmakerConversation"));
        }
        JsonObject p = s.ids.get(s(e, "_provider"));
        JsonObject card = card(s, e);
        if (p == null) {
            throw s.fail(409, "PROVIDER_NOT_AVAILABLE", "No provider has accepted this visit");
        } else if (!appointment && !Providers.online(s, p)) {
            throw s.fail(409, "PROVIDER_OFFLINE", "The provider is no longer available");
        } else if (!licensed(p, r.acct)) {
            throw s.fail(409, "PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE", "The provider cannot see patients in your state");
        } else if ((!b(e, "zeroCostEngagement") || b(e, "hasDeferredBillingEnabled")) && (card == null || Account.expired(card))) {
            throw s.fail(400, "CREDIT_CARD_VALIDATION_ERROR", "A valid payment card is required");
        } else if (!b(e, "zeroCostEngagement") && b(card, "declined")) {
            throw s.fail(400, "CREDIT_CARD_DECLINED_ERROR", "The card was declined");
        } else if (b(e, "residencyCheckRequired") && r.get("locationAddressState") != null
                && !r.get("locationAddressState").equals(s(r.acct, "_state"))) {
            throw s.fail(400, "CREDIT_CARD_RESIDENCY_CHECK_FAILED", "You must be in your state of residence for this visit");
        }
        e.addProperty("_ahead", Providers.waiting(s, p));
        e.addProperty("_state", "WAITING");
        e.addProperty("_started", s.now());
        e.addProperty("shareHealthSummary", r.flag("shareHealthSummary"));
        e.addProperty("otherProvidersAvailable", r.flag("isOtherProvidersAvailable"));
        e.add("inviteEmails", r.strings("inviteEmails"));
        for (String email : r.all("inviteEmails")) {
            arr(e, "_invites").add(s.put(s.o("id", s.newId("inv-"), "email", email, "_engagement", s(e, "id"))));
        }
        if (appointment) {
            r.acct.addProperty("_appointmentsChanged", s.now());
        }
        JsonArray analytics = new JsonArray();
        analytics.add(s.o("action", "practice", "label", s(practice(s, e), "name")));
        if (s(e, "couponCode") != null) {
            analytics.add(s.o("action", "coupon applied", "label", s(e, "couponCode")));
        }
        return s.o("analyticsData", analytics);
    }

    /** The provider side: moves a started engagement on as it is polled and as time passes. */
    private static void advance(MemberServer s, JsonObject e) {
        JsonObject p = s.ids.get(s(e, "_provider"));
        String behavior = String.valueOf(s(p, "_behavior"));
        if ("WAITING".equals(s(e, "_state"))) {
            if (s.now() - l(e, "_started") > WAIT_LIMIT * MINUTE) {
                finish(s, e, "WAITING_ROOM_EXPIRED");
            } else if (behavior.equals("decline") || behavior.equals("bail")) {
                e.addProperty("declinedComments", s(p, "_declineComment"));
                finish(s, e, behavior.equals("bail") ? "PROVIDER_BAIL" : "PROVIDER_DECLINE");
            } else if (behavior.equals("declineTransfer") || behavior.equals("suggestTransfer")
                    && !b(e, "_suggestDeclined") && !b(s.ids.get(s(e, "_member")), "_noTransferSuggestions")) {
                JsonObject target = s.ids.get(s(p, "_transferTo"));
                e.addProperty("_transferTo", s(target, "id"));
                e.addProperty("eligibleForQuickTransfer", Providers.online(s, target) && d(target, "_cost") == d(e, "_fullCost"));
                if (behavior.equals("declineTransfer")) {
                    finish(s, e, "PROVIDER_DECLINE_AND_TRANSFER");
                }
            } else {
                e.remove("_transferTo");
                e.remove("eligibleForQuickTransfer");
                int said = arr(e, "_chat").size();
                if (behavior.equals("assistant") && said < 3) {
                    // the care assistant greets the member and waits for an answer before the queue moves on
                    if (said != 1) {
                        chat(s, e, "Care assistant", said == 0 ? "Hello, I'm the care assistant. Tell me a little about why you are visiting today."
                                : "Thank you. The provider will be with you shortly.");
                    }
                } else if (l(e, "_ahead") > 0) {
                    e.addProperty("_ahead", l(e, "_ahead") - 1);
                } else {
                    e.addProperty("_state", "READY");
                    e.add("_video", login(s, e, "vu-"));
                }
            }
        } else if ("IN_PROGRESS".equals(s(e, "_state")) && remaining(s, e) <= 0) {
            finish(s, e, "PROVIDER_END");
        }
    }

    /** The member signed in on another device: a visit open on the previous one ends there. */
    static void signedInElsewhere(MemberServer s, JsonObject m) {
        list(s.data, "engagements").stream().filter(e -> s(m, "id").equals(s(e, "_member"))
                && List.of("WAITING", "READY", "IN_PROGRESS").contains(s(e, "_state"))).forEach(e -> finish(s, e, "MEMBER_FORCED_DISCONNECT"));
    }

    private static void finish(MemberServer s, JsonObject e, String reason) {
        e.addProperty("_state", "FINISHED");
        e.addProperty("endReason", reason);
        e.addProperty("_ended", s.now());
        if (e.has("_start")) {
            s.ids.get(s(e, "_member")).addProperty("_appointmentsChanged", s.now());
        }
    }

    private static long remaining(MemberServer s, JsonObject e) {
        JsonObject p = s.ids.get(s(e, "_provider"));
        long used = "IN_PROGRESS".equals(s(e, "_state")) ? (s.now() - l(e, "_connected")) / MINUTE : 0;
        return l(p, "_visitMinutes") + l(e, "_extMinutes") - used;
    }

    private static boolean extensionOffered(MemberServer s, JsonObject e) {
        return "IN_PROGRESS".equals(s(e, "_state")) && d(e, "engagementExtensionCost") > 0 && !e.has("_extension") && remaining(s, e) <= 3;
    }

    private static int invitesLeft(MemberServer s, JsonObject e) {
        return (int) d(s.data.getAsJsonObject("config"), "maxVideoInvites") - arr(e, "_invites").size();
    }

    private static JsonObject status(MemberServer s, JsonObject e, long chatOrdinal) {
        advance(s, e);
        String state = s(e, "_state");
        boolean video = List.of("READY", "IN_PROGRESS").contains(state), finished = "FINISHED".equals(state);
        return s.o("successful", true, "engagementFinished", finished,
                "endReason", finished ? s(e, "endReason").toLowerCase() : null, "declinedComments", s(e, "declinedComments"),
                "transferToProvider", Providers.provider(s, s.ids.get(s(e, "_transferTo")), null, null),
                "eligibleForQuickTransfer", b(e, "eligibleForQuickTransfer"),
                "transferSuggested", "WAITING".equals(state) && e.has("_transferTo"),
                "addedToWaiting", "WAITING".equals(state), "patientsAheadOfYou", "WAITING".equals(state) ? e.get("_ahead") : null,
                "assistantHasSpoken", arr(e, "_chat").size() > 0, "chatItems", chatSince(s, e, chatOrdinal),
                "vidyoInfo", video ? vidyoInfo(s, e) : null, "remainingMins", video ? remaining(s, e) : null, "hidePatientTimer", false,
                "paidExtensionOffered", extensionOffered(s, e), "extensionCopay", s.money(d(e, "engagementExtensionCost")),
                "extensionTime", EXTENSION, "endAlert", "IN_PROGRESS".equals(state) && remaining(s, e) <= 2,
                "videoInvitesLeft", invitesLeft(s, e));
    }

    private static void chat(MemberServer s, JsonObject e, String name, String text) {
        JsonArray items = arr(e, "_chat");
        items.add(s.o("ordinal", items.size() + 1, "name", name, "text", text, "timestamp", s.now()));
    }

    private static JsonArray chatSince(MemberServer s, JsonObject e, long ordinal) {
        return s.array(list(e, "_chat").stream().filter(i -> l(i, "ordinal") > ordinal).collect(Collectors.toList()));
    }

    // ---- video

    private static JsonObject login(MemberServer s, JsonObject e, String prefix) {
        return s.put(s.o("id", s.newId(prefix), "password", UUID.randomUUID().toString(), "_engagement", s(e, "id")));
    }

    private static JsonObject vidyoInfo(MemberServer s, JsonObject e) {
        JsonObject login = e.getAsJsonObject("_video");
        return s.o("vidyoHost", s.getBaseUrl(), "vidyoUsername", s(login, "id"), "vidyoPassword", s(login, "password"),
                "vidyoPAK", "pak-" + s(login, "id"), "vidyoRoomId", "room-" + s(e, "id"),
                "vidyoMemberEntityId", "eid-member-" + s(e, "id"), "vidyoProviderEntityId", "eid-provider-" + s(e, "id"));
    }

    private static JsonObject participant(MemberServer s, JsonObject inv) {
        JsonObject e = s.ids.get(s(inv, "_engagement"));
        advance(s, e);
        if (!inv.has("_login")) {
            inv.add("_login", login(s, e, "vg-"));
        }
        JsonObject login = inv.getAsJsonObject("_login");
        String state = s(e, "_state");
        String status = "FINISHED".equals(state) ? (COMPLETED.contains(s(e, "endReason")) ? "Ended" : "Cancelled")
                : "IN_PROGRESS".equals(state) ? "Started" : "Waiting";
        return s.o("videoParticipant", s.o("id", s.ident(s(inv, "id")), "conferenceId", "room-" + s(e, "id"), "conferenceStatus", status,
                "vidyoPortal", s.getBaseUrl(), "hidePatientTimer", false, "remainingMins", remaining(s, e),
                "memberEntityId", "eid-member-" + s(e, "id"), "providerEntityId", "eid-provider-" + s(e, "id"),
                "vidyoAccountInfo", s.o("username", s(login, "id"), "password", s(login, "password"), "pak", "pak-" + s(login, "id"))));
    }

    // ---- intake data

    private static JsonObject health(MemberServer s, JsonObject patient) {
        if (!patient.has("_health")) {
            patient.add("_health", s.o("conditions", s.data.get("conditions"), "allergies", s.data.get("allergies"),
                    "medications", new JsonArray(), "vitals", new JsonObject()));
        }
        return patient.getAsJsonObject("_health");
    }

    private static JsonObject builder(MemberServer s, MemberServer.Req r) {
        JsonObject m = r.acct;
        JsonObject p = s.opt("prv-", r.get("providerId")), sp = s.opt("ods-", r.get("onDemandSpecialtyId"));
        if (p == null && sp == null) {
            throw s.fail(400, "VALIDATION_ERROR", "A provider or a specialty is required");
        }
        JsonObject pr = Providers.practiceOf(s, r, s(p != null ? p : sp, "_practice"));
        JsonObject intake = pr.getAsJsonObject("_intake"), patient = patient(s, m, r.get("dependentId"));
        JsonObject health = health(s, patient), pharmacy = s.ids.get(s(m, "_pharmacy"));
        JsonObject o = s.pubObj(intake);
        o.add("onDemandSpecialty", sp == null ? null : Providers.specialtyOffer(s, sp));
        o.addProperty("isFirstAvailableFlow", p == null);
        o.addProperty("dependentId", r.get("dependentId"));
        List.of("firstName", "lastName", "gender", "dob").forEach(k -> o.add(k, patient.get(k)));
        o.addProperty("phoneNumber", s(m, "phoneNumber"));
        o.addProperty("providerCanPrescribe", p == null || b(p, "canPrescribe"));
        o.addProperty("hasHealthHistory", health.getAsJsonArray("medications").size() > 0);
        List.of("conditions", "allergies", "medications", "vitals").forEach(k -> o.add(k, health.get(k)));
        o.add("admittance", p == null ? null : Providers.admittance(s, p, m));
        o.add("pharmacy", s.pub(pharmacy));
        o.addProperty("hasEndDatedPharmacy", b(pharmacy, "_endDated"));
        o.add("practice", Providers.practice(s, pr));
        o.add("legalEntity", sp == null ? null : sp.get("_legalEntity"));
        o.addProperty("shareHealthSummary", true);
        if (p != null && "PHONE_AVAILABLE".equals(Providers.availability(s, p))) {
            o.addProperty("feedbackShown", true);
            o.addProperty("feedbackQuestion", "How did you hear about phone visits?");
            o.add("feedbackResponses", s.gson.toJsonTree(List.of("My health plan", "My employer", "A friend", "Other")));
        }
        return o;
    }

    // ---- appointments

    static String checkIn(MemberServer s, JsonObject e) {
        long start = l(e, "_start"), now = s.now();
        return !e.has("_provider") ? "NO_PROVIDER" : now < start - START_MARGIN * MINUTE ? "EARLY"
                : now <= start + LATE_AFTER * MINUTE ? "ON_TIME" : "LATE";
    }

    static JsonObject appointment(MemberServer s, JsonObject e) {
        JsonObject p = s.ids.get(s(e, "_provider")), pr = practice(s, e);
        String state = s(e, "_state"), checkIn = checkIn(s, e);
        String disposition = "CANCELLED".equals(state) ? "CANCELLED"
                : "FINISHED".equals(state) ? (COMPLETED.contains(s(e, "endReason")) ? "COMPLETE" : "OTHER")
                : List.of("WAITING", "READY", "IN_PROGRESS").contains(state) ? "IN_PROGRESS"
                : "LATE".equals(checkIn) && s.now() > l(e, "_start") + EXPIRES_AFTER * MINUTE ? "EXPIRED" : "SCHEDULED";
        return s.o("dependent", dependent(s, e), "practiceName", s(pr, "name"), "practicePhoneNumber", s(pr, "phone"),
                "mobileDisposition", disposition, "provider", Providers.provider(s, p, null, null), "checkInStatus", checkIn,
                "startMargin", String.valueOf(START_MARGIN), "scheduledStartTimestamp", l(e, "_start"),
                "showAppointmentCancelLink", "SCHEDULED".equals(disposition) && "EARLY".equals(checkIn),
                "specialty", p == null ? null : Providers.specialty(s, s(p, "_specialty")), "engagementId", s.ident(s(e, "id")));
    }
}
