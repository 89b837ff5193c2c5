/*
 * Holds the fields of one server request and turns them into a query string in which each field
 * that is null is left out, so a field that is not set never reaches the output.
 */
package com.valtavia.conference.util;

public class ServerRequestContainer {

	// NOTE use only object types (no scalar types) as fields

	public Integer command;
	public String token;
	public Integer voteitemid;
	public Integer rateitemid;
	public String hash;
	public String reg_id;

	@Override
	public String toString() {
		// Output for command=3, token=null and hash="x" is "command=3&hash=x".
		String sb = "";
		sb += getParam(sb, "command", command);
		sb += getParam(sb, "token", token);
		sb += getParam(sb, "voteitemid", voteitemid);
		sb += getParam(sb, "rateitemid", rateitemid);
		sb += getParam(sb, "hash", hash);
		sb += getParam(sb, "reg_id", reg_id);

		return sb;
	}

	private String getParam(String sb, String paramName, Object paramValue){
		// The "&" is only added once something has been written, so the first non-null field never
		// gets a leading separator.
		String prefix = "".equals(sb) ? "" : "&";
		return (paramValue != null) ? prefix + paramName + "=" + paramValue : "";
	}
}
