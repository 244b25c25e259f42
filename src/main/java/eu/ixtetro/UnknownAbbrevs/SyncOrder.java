package eu.ixtetro.UnknownAbbrevs;

import java.util.ArrayList;
import java.util.List;

/**
 * A FirebaseDBHelper call queued for later, stored by FirebaseLocalDAO in the tables Methods and
 * Params; FirebaseDBHelper.checkSyncDB replays it by reflection.
 */
public class SyncOrder {
    /**
     * Null until setMethodName is called; nothing here checks that a name was set.
     */
    private String methodName = null;
    private long methodsRowID = -1;
    /**
     * Returned directly by getArguments, so callers can change this list. addArgument keeps the
     * call order, and each argument also carries its own place.
     */
    private final List<Argument> arguments = new ArrayList<>();

    public SyncOrder() {
    }

    /**
     * Name of the FirebaseDBHelper method to call, e.g. "addAbbrevExplanationPair".
     */
    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Row ID in the Methods table, or -1 for an order not read from the database.
     */
    public long getMethodsRowID() {
        return methodsRowID;
    }

    public void setMethodsRowID(long methodsRowID) {
        this.methodsRowID = methodsRowID;
    }

    /**
     * The arguments in the order they were added.
     */
    public List<Argument> getArguments() {
        return arguments;
    }

    public void addArgument(Argument argument) {
        arguments.add(argument);
    }

    /**
     * One argument: its type name (e.g. "String"), its value, and its one-based place in the call
     * ("1", "2", ...).
     */
    public static class Argument {
        private final String type;
        private final String value;
        private final String place;

        /**
         * Type, value and place are all kept as strings; nothing here converts or checks them.
         */
        public Argument(String type, String value, String place) {
            this.type = type;
            this.value = value;
            this.place = place;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getPlace() {
            return place;
        }
    }
}
