// Stands in for the Firebase Realtime Database's security rules, for builds and tests here: the
// in-memory FirebaseDatabase asks it before every write. Only the checks the app writes at
// /<LANG>/Users/<uid>/DataCheck/<check> have rules; every other write is allowed.
package com.google.firebase.database;

import java.util.Map;

final class SecurityRules {
    private SecurityRules() {
    }

    /**
     * Whether value may be stored at path; root is the tree before the write. A check names an
     * item of Abbrevs by its node key (NewStyle) or by its abbreviation (OldStyle) and is allowed
     * only while the item is in the state it checks: UnknownAbbrevCheck an open question,
     * AnswerRateCheck an answer waiting for votes, SyncCandRateCheck a sync candidate,
     * NotifyAnswerCheck an answer to the writer's own question. IncludeOwn also refuses the
     * writer's own question or answer; ExcludeOwn does not.
     */
    static boolean allows(Object root, String[] path, Object value) {
        if (path.length != 5 || !path[1].equals("Users") || !path[3].equals("DataCheck") || !(value instanceof Map)) {
            return true;
        }
        Map<?, ?> check = (Map<?, ?>) value;
        String language = path[0];
        String uid = path[2];
        boolean newStyle = check.containsKey("NewStyle");
        Object item = check.containsKey("AbbrevName") ? check.get("AbbrevName")
                : check.containsKey("IncludeOwn") ? check.get("IncludeOwn") : check.get("ExcludeOwn");
        if (!(item instanceof String)) {
            return false;
        }
        Object abbrev = FirebaseDatabase.nodeAt(root, language, "Abbrevs", (String) item);
        Object queryAuthor = FirebaseDatabase.nodeAt(abbrev, "QueryAuthor");
        Object answerAuthor = FirebaseDatabase.nodeAt(abbrev, "AnswerAuthor");
        boolean valid;
        Object owner;
        switch (path[4]) {
            case "UnknownAbbrevCheck":
                valid = queryAuthor != null && answerAuthor == null;
                owner = queryAuthor;
                break;
            case "AnswerRateCheck":
                valid = answerAuthor != null
                        && FirebaseDatabase.nodeAt(root, language,
                                newStyle ? "AnswersTimestamps" : "Answers", (String) item) != null;
                owner = answerAuthor;
                break;
            case "SyncCandRateCheck":
                valid = answerAuthor != null
                        && FirebaseDatabase.nodeAt(root, language,
                                newStyle ? "SyncCandidatesTimestamps" : "SyncCandidates", (String) item) != null;
                owner = answerAuthor;
                break;
            case "NotifyAnswerCheck":
                return uid.equals(queryAuthor) && answerAuthor != null;
            default:
                return true;
        }
        return valid && !(check.containsKey("IncludeOwn") && uid.equals(owner));
    }
}
