package com.ibm.jsse;

/**
 * SSL context implementation created with protocol setting 10.
 */
final public class ProtocolV10Context extends SSLContextImpl
{

    //
    // Constructor
    //
    public ProtocolV10Context()
    {
        super(10);
    }

}
