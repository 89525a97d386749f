package com.obvavik.base.permission;

/**
 * The rights of the current user, as created by <code>CustomFactory.getPermissions()</code> or
 * directly; all its members are those of the customizable class it extends.
 */
public class Permissions extends com.obvavik.base.customizable.Permissions {
}
