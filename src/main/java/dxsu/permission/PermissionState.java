package dxsu.permission;

/**
 * A stored suggestion for one app and one kind of permission: 1 allow, 2 refuse.
 */
public class PermissionState {
	public String md5;
	public int type;
	public int suggestedState;
	public String description;
}
