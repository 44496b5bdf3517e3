package za.co.pelbeto.constants.actions;

import lombok.Getter;

/**
 * A farm update: an action and the server message it concerns, whose data holds the action's properties.
 */
@Getter
public class FarmIdentifiableAction<J> {
    private final UWEServerMessage serverMessage;
    private FarmAction farmAction;

    public FarmIdentifiableAction(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
    }

    /**
     * Returns this so calls can be chained, unlike a plain setter.
     */
    public FarmIdentifiableAction<J> setFarmAction(FarmAction farmAction) {
        this.farmAction = farmAction;
        return this;
    }

    public FarmIdentifiableAction<J> addProperty(String name, Object value) {
        // Writes into the shared message's own data, so everyone holding that message sees it.
        // Adding the same name again overwrites the earlier value.
        serverMessage.getData().put(name, value);
        return this;
    }
}
