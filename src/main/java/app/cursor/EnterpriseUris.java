/*
 * Registers fixed path patterns under one content authority with a single static UriMatcher, so
 * callers can turn an incoming URI into an integer code and switch on it. Each path is registered
 * in two forms: one ending in a numeric row id segment and one naming the whole collection. The
 * one exception is view_history_noGroup, which has only the collection form. The matcher is built
 * once when the class loads, and getUriMatcher hands out that same instance.
 */
package app.cursor;

import android.content.UriMatcher;

public class EnterpriseUris {
    /**
     * A URI that matches no pattern returns NO_MATCH (-1), so any switch on the result needs a
     * default branch.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("ng.stn.app.enterprise.data", "account/#", 13362);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "account/", 13363);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "newhistory/#", 13364);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "newhistory/", 13365);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "message/#", 13366);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "message/", 13367);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "remote/#", 13370);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "remote/", 13371);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "session/#", 13372);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "session/", 13373);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "view_session/#", 13374);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "view_session/", 13375);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "view_history/#", 13376);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "view_history/", 13377);
        // A URI that adds an id after this path does not match, because no # form is registered
        // for it.
        uriMatcher.addURI("ng.stn.app.enterprise.data", "view_history_noGroup/", 13384);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "version/#", 13368);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "version/", 13369);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "callrule/#", 13378);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "callrule/", 13379);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "records/#", 13380);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "records/", 13381);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "subscribe/#", 13382);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "subscribe/", 13383);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "cextension/#", 13385);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "cextension/", 13386);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "tpaccount/#", 13387);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "tpaccount/", 13388);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxgroup/#", 13389);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxgroup/", 13390);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxcontact/#", 13391);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxcontact/", 13392);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxphone/#", 13393);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxphone/", 13394);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "dndrule/#", 13395);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "dndrule/", 13396);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxExtension/#", 13397);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "pbxExtension/", 13398);
        // Here the codes run in the opposite order from the other pairs: the id form takes the
        // higher value. Code order therefore cannot be used to tell an id URI from a collection
        // URI.
        uriMatcher.addURI("ng.stn.app.enterprise.data", "ykenergy/#", 13400);
        uriMatcher.addURI("ng.stn.app.enterprise.data", "ykenergy/", 13399);
    }

    /**
     * Returns the shared instance, so an addURI call by any caller changes matching for every
     * other user.
     */
    public static UriMatcher getUriMatcher() {
        return uriMatcher;
    }
}
