package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.SOEProcessContext;

/**
 * Represents a factory which is able to create a specific InternalSOERequest implementation.
 */
public interface InternalSOERequestFactory extends Disposable {

    /**
     * Initializes this factory.
     *
     * @param soeContext the SOE context.
     * @param properties the configuration used to instantiate.
     */
    public void init(SOEProcessContext soeContext, ConfigProperties properties);

    /**
     * Creates an InternalSOERequest implementation for a specific set of operations.
     *
     * @param soeContext the SOE context.
     * @return an InternalSOERequest implementation for a specific set of operations.
     */
    public InternalSOERequest createInternalSOEService(SOEProcessContext soeContext);
}
