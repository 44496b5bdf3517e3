package za.co.pelbeto.constants.actions;

/**
 * How fields pass from one server message to another.
 */
public enum PropagationPolicy {
    /**
     * Only fields that the target does not have yet are set.
     */
    SET_IF_ABSENT
}
