package com.obvavik.base.permission;

/**
 * The rights of the current user, as created directly (<code>CustomFactory.getPermissions()</code>
 * creates the customizable class it extends); all its members are those of that class.
 */
public class Permissions extends com.obvavik.base.customizable.Permissions {
}
