package za.co.pelbeto.barcode.server.listeners;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Base for barcode listeners: consume and consumeAfter default to doing nothing, and
 * transactionalConsume just forwards to consume.
 */
@Log4j2
public abstract class DefaultBarcodeListener implements IUWESystem
{
    private static final String GraderSystemName = "GraderSystem";
    
    /**
     * Never assigned in this class, so getServerMessage returns null unless something else sets
     * it.
     */
    private UWEServerMessage serverMessage;
    
    public void consume(UWEServerMessage serverMessage) throws Exception
    {
    }
    
    /**
     * Consume entry point that delegates to the regular consume method
     * and can be overridden by subclasses to provide their own implementation
     *
     * @param serverMessage The server message to process
     * @throws Exception If an error occurs during processing
     */
    public void transactionalConsume(UWEServerMessage serverMessage) throws Exception
    {
        // Default implementation calls the regular consume method
        consume(serverMessage);
    }
    
    public void consumeAfter()
    {
    
    }
    
    public UWEServerMessage getServerMessage()
    {
        return serverMessage;
    }
}
