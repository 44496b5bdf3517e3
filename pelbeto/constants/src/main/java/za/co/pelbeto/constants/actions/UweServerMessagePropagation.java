package za.co.pelbeto.constants.actions;

/**
 * Carries the fields of one server message over to the next one in a flow.
 */
public final class UweServerMessagePropagation {
    private UweServerMessagePropagation() {
    }

    /**
     * Copies the ids and data entries of from that to lacks; a null from copies nothing.
     */
    public static void populate(UWEServerMessage from, UWEServerMessage to, PropagationPolicy policy) {
        // Copies only under SET_IF_ABSENT; any other policy leaves the target unchanged.
        if (from == null || policy != PropagationPolicy.SET_IF_ABSENT) {
            return;
        }
        // A field counts as absent when it is null.
        if (to.getFarmId() == null) {
            to.setFarmId(from.getFarmId());
        }
        if (to.getPackshedId() == null) {
            to.setPackshedId(from.getPackshedId());
        }
        if (to.getPackingSessionId() == null) {
            to.setPackingSessionId(from.getPackingSessionId());
        }
        // putIfAbsent also fills keys whose value is null in the target. For example, from {a=1,
        // b=2} into {a=9} gives {a=9, b=2}.
        from.getData().forEach(to.getData()::putIfAbsent);
    }
}
