package com.baidu.matt.APPMonitor;

/**
 * Interface for parameter serialization, mainly for the hook argument.
 */
public interface IParameterSerializer {
    /**
     * Serialize the parameter for the hook.
     *
     * @param param The provided parameter.
     * @return The serialized string.
     */
    String serialize(Object param);
}
