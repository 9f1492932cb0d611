package eu.obsavo.connections.service.test;

/**
 * Key of a value one connection test hands to a later one through the {@link ObsavoTestContext}
 * (implemented by the tests' nested Property enums).
 */
public interface ObsavoTestContextProperty {
}
