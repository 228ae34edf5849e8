package app.brabedor.phone;

import app.util.PermissionUtils;

/**
 * Guards a request for an optional runtime permission: once the permission is held the gate is
 * satisfied, and callers stop asking for it.
 */
final class PermissionGate
{
	private final PhoneApplication app;
	private final String permission;

	PermissionGate(PhoneApplication app, String permission)
	{
		this.app = app;
		this.permission = permission;
	}

	/**
	 * Checked anew on every call, so a permission revoked later makes the gate unsatisfied again.
	 */
	boolean isSatisfied()
	{
		return PermissionUtils.hasPermission(app, permission);
	}
}
