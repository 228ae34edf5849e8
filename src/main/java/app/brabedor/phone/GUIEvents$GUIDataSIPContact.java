/*
 * Formats a SIP contact as a bare scheme:user@domain URI, or wrapped as "display" <uri> when
 * display is non-empty; the port is appended only when nonzero.
 */
package app.brabedor.phone;

public final class GUIEvents$GUIDataSIPContact{
	String scheme, user, domain, display;
	int port;

	@SuppressWarnings("StringBufferReplaceableByString")
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		if(!display.isEmpty()){
			sb.append("\"");
			sb.append(display);
			sb.append("\" <");
		}
		sb.append(scheme);
		sb.append(":");
		sb.append(user);
		sb.append("@");
		sb.append(domain);
		if(port!=0){
			sb.append(":");
			sb.append(port);
		}
		if(!display.isEmpty()){
			sb.append(">");
		}
		return sb.toString();
	}
}
