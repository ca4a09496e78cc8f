/*
 * Defines the property descriptors for a JMS connection's attributes and exposes them through one
 * shared instance. Each descriptor pairs a key with a display label and a type from
 * TypeDescriptors. getInstance builds that instance on its first call, and the private constructor
 * hands the descriptor array to setProperties, inherited from DescriptorBase. The public
 * descriptor fields can also be read directly, without going through the instance.
 */
package com.tordarel.gui.jms;

import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;
import com.tordarel.gui.model.primitive.ExString;

/**
 * Descriptors of JMS connection attributes.
 */
public class JmsConnectionDescriptors extends DescriptorBase{
    private static final long SERIAL_VERSION_UID = 1L;

    /**
     * Singleton
     */
    private static JmsConnectionDescriptors instance;

    /**
     * The id attribute is the only one given ID_TYPE; the other text attributes here use
     * STRING_TYPE.
     */
    public static final PropertyDescriptor idDescriptor = new PropertyDescriptor(
            "id", "ID", TypeDescriptors.ID_TYPE, true, true);
    /**
     * Unlike the other descriptors, type gets an extra sixth argument, an ExString holding "JMS".
     */
    public static final PropertyDescriptor typeDescriptor = new PropertyDescriptor(
            "type", "Type", TypeDescriptors.STRING_TYPE, false, false, new ExString(
                    "JMS"));
    public static final PropertyDescriptor nameDescriptor = new PropertyDescriptor(
            "name", "Name", TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor librariesDescriptor = new PropertyDescriptor(
            "libraries", "Libraries", TypeDescriptors.STRING_TYPE, false, false);
    public static final PropertyDescriptor iniCtxFactoryDescriptor = new PropertyDescriptor(
            "iniCtxFactory", "Initial context factory class name", TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor providerUrlDescriptor = new PropertyDescriptor(
            "providerUrl", "Provider URL", TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor connectionFactoryDescriptor = new PropertyDescriptor(
            "connectionFactory", "Connection factory JNDI", TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor usernameDescriptor = new PropertyDescriptor(
            "username", "User", TypeDescriptors.STRING_TYPE, true, true);
    /**
     * The password uses PASSWORD_TYPE rather than STRING_TYPE, and its companion flag below is
     * typed BOOL_TYPE.
     */
    public static final PropertyDescriptor passwordDescriptor = new PropertyDescriptor(
            "password", "Password", TypeDescriptors.PASSWORD_TYPE, true, true);
    public static final PropertyDescriptor passwordEncryptedDescriptor = new PropertyDescriptor(
            "passwordEncrypted", "Password encrypted", TypeDescriptors.BOOL_TYPE, true, true);
    public static final PropertyDescriptor destIdDescriptor = new PropertyDescriptor(
            "destId", "Destination JNDI", TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor configDescriptor = new PropertyDescriptor(
            "config", "Config file", TypeDescriptors.STRING_TYPE, true, true);
    
	/**
	 * The lock pair differs from most descriptors above only in its last boolean argument, which
	 * is false.
	 */
	public static final PropertyDescriptor lockedDescriptor = new PropertyDescriptor("locked",
            "Locked", TypeDescriptors.BOOL_TYPE, true, false);
	public static final PropertyDescriptor lockMessageDescriptor = new PropertyDescriptor("lockMessage",
            "Lock message", TypeDescriptors.STRING_TYPE, true, false);
            
	/**
	 * Only the descriptors listed here reach setProperties. A public descriptor left out, such as
	 * passwordEncryptedDescriptor, is still reachable by direct field access but is not part of
	 * the instance's property set.
	 */
	private static final PropertyDescriptor[] descriptors = new PropertyDescriptor[] {
		typeDescriptor, nameDescriptor,
        iniCtxFactoryDescriptor, providerUrlDescriptor, 
        passwordDescriptor, usernameDescriptor, idDescriptor, 
        connectionFactoryDescriptor, destIdDescriptor, configDescriptor,
        librariesDescriptor,
        lockedDescriptor, lockMessageDescriptor };

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static JmsConnectionDescriptors getInstance() {
        if (instance == null) {
        	instance = new JmsConnectionDescriptors();
        }
        return instance;
    }
    
    /**
     * Being private, the constructor can only be reached through getInstance.
     */
    private JmsConnectionDescriptors() {
		setProperties(descriptors);
    }
}
