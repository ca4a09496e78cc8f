/*
 * Edits a server URL as separate fields (protocol, host, port, user, password, anonymous flag,
 * path) and rebuilds the full URL string from them. The page's own fields are the model: setData
 * parses a URL into them, each widget listener copies its value back and calls updateUrlText, and
 * a dispose listener copies every widget one last time so getData and validate still work after
 * the panel is gone. setData and clear may run before createPanel or after disposal, because
 * refreshView only pushes fields into widgets when a live panel exists. For the S3 protocols the
 * host, user and password fields are reused as bucket, access key and secret key.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLStringUtils;
import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;
import com.tordarel.gui.model.ETLGraph;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.file.FileURLParser;
import org.jets3t.service.Constants;

class BasicPage implements UrlDataEditor {

	/**
	 * Scheme treated as no protocol at all: setData stores it as an empty protocolName.
	 */
	private static final java.lang.String FILE_PROTOCOL = "file";

	/**
	 * User name written into the URL when anonymous is set; setData turns anonymous on whenever
	 * the parsed user equals this value.
	 */
	private static final java.lang.String ANONYMOUS_USER = "anonymous";

	private RemoteBasicPanel panel;
	
	/**
	 * protocolName is the text that goes into the URL; protocol is its enum form and is UNKNOWN
	 * when the name matches no ProtocolEnum, in which case the raw combo text is kept as the name.
	 */
	private java.lang.String protocolName = ProtocolEnum.HTTP.getId();
	private ProtocolEnum protocol = ProtocolEnum.HTTP;
	private java.lang.String host = "";
	/**
	 * Port is kept as text; an empty or non-numeric value is simply left out of the built URL, and
	 * only validate rejects it.
	 */
	private java.lang.String port = "";
	private java.lang.String userName = "";
	private java.lang.String password = "";
	private java.lang.String path = "";
	/**
	 * When true the URL carries the anonymous user and no password, and the user and password
	 * widgets are disabled, whatever userName and password hold.
	 */
	private boolean anonymous;
	
	/**
	 * Graph used to resolve references in the user name and password while building the URL.
	 */
	private ETLGraph graph = URLDialogDataElement.getGraph();
	
	/**
	 * Create the panel for this edit page.
	 * @param parent
	 * @param style
	 * @return the panel
	 */
	public RemoteBasicPanel createPanel(Composite parent, int style) {
		// Widgets are filled before any listener is attached, so the initial setText calls do not
		// feed back into the fields; updateUrlText then shows the starting URL explicitly.
		panel = new RemoteBasicPanel(parent, style);
	
		updateWidgets();
		updateUrlText();
		
		panel.protocolCombo.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
	            // The combo is editable, so its text may match no label; then the enum is UNKNOWN
	            // and the typed text itself becomes the protocol name, e.g. typing "xyz" gives
	            // protocolName "xyz".
	            ProtocolEnum protocol = ProtocolEnum.fromLabelString(panel.protocolCombo.getText(), ProtocolEnum.UNKNOWN);
				protocolName = protocol != ProtocolEnum.UNKNOWN ? protocol.getId() : panel.protocolCombo.getText();
				BasicPage.this.protocol = protocol;
				updateFieldLabels(protocol);
				updateUrlText();
			}
		});
		
		panel.hostText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				host = panel.hostText.getText();
				updateUrlText();
			}
		});
		
		panel.portText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				port = panel.portText.getText();
				updateUrlText();
			}
		});
		
		panel.userText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				userName = panel.userText.getText();
				updateUrlText();
			}
		});
		
		panel.passwordText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				password = panel.passwordText.getText();
				updateUrlText();
			}
		});
		
		panel.anonymousButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checkbox drives only the flag and the enabled state; the user and password
				// widgets keep their text.
				anonymous = panel.anonymousButton.getSelection();
				applyAnonymousState();
				updateUrlText();
			}
			
		});
		
		panel.pathText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				path = panel.pathText.getText();
				updateUrlText();
			}
		});
		
		// Final copy of every widget into the fields, so data read after the dialog closes
		// reflects the last edits.
		panel.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
                ProtocolEnum protocol = ProtocolEnum.fromLabelString(panel.protocolCombo.getText(), ProtocolEnum.UNKNOWN);
				protocolName = protocol != ProtocolEnum.UNKNOWN ? protocol.getId() : panel.protocolCombo.getText();
				BasicPage.this.protocol = protocol;
				host = panel.hostText.getText();
				port = panel.portText.getText();
				userName = panel.userText.getText();
				password = panel.passwordText.getText();
				anonymous = panel.anonymousButton.getSelection();
				path = panel.pathText.getText();
			}
		});
		
		return panel;
	}

	
	/**
	 * Keeps the checkbox and the enabled state of the user and password widgets in line with the
	 * anonymous field; disabled widgets still hold their text.
	 */
	private void applyAnonymousState() {
		panel.anonymousButton.setSelection(anonymous);
		panel.userText.setEnabled(!anonymous);
		panel.passwordText.setEnabled(!anonymous);
	}

	/**
	 * Get edited data from the panel.
	 * @return edited data
	 */
	public URLDialogDataElement getData() {
		// Built without a proxy part; updateUrlText displays this element's toString.
		return new URLDialogDataElement(buildUrlString(null));
	}
	
	/**
	 * Assembles protocol:[(proxy)]//[userinfo@]host[:port][/path] from the fields. With
	 * proxyString "p:3128", protocolName "ftp", host "h", port "21", no user and path "dir" the
	 * result is "ftp:(p:3128)//h:21/dir", provided the path holds no inner address of its own.
	 * Returns an empty string only when every text field is empty; the anonymous flag is not
	 * checked there.
	 */
	public java.lang.String buildUrlString(java.lang.String proxyString) {
		if (isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(128);
		sb.append(protocolName != null ? protocolName : "").append(":"); //$NON-NLS-1$ //$NON-NLS-2$
		// Position right after the colon where the proxy text goes; it is recorded now because the
		// later insert at the front shifts it.
		int proxyInx = -1;
		if (proxyString != null) {
			proxyInx = sb.length();
		}
		sb.append("//"); //$NON-NLS-1$
		if (anonymous) {
			java.lang.String userInfo = ANONYMOUS_USER;
			sb.append(userInfo).append("@"); //$NON-NLS-1$
		} else if ((userName != null && !userName.equals("")) || (password != null && !password.equals(""))) { // user info needed //$NON-NLS-1$ //$NON-NLS-2$
			try {
				// The resolved values replace the userName and password fields themselves, not
				// only the output.
				userName = URLStringUtils.resolveRef(graph, userName);
				// URLEncoder form-encodes the values, so ':' and '@' inside a name or password
				// become %3A and %40 and cannot break the user info; setData reverses this with
				// decodeValue.
				java.lang.String userInfo = URLEncoder.encode(userName, "UTF-8"); //$NON-NLS-1$
				if (password.length() > 0) {
					userInfo += ":"; //$NON-NLS-1$
					password = URLStringUtils.resolveRef(graph, password);
					userInfo += URLEncoder.encode(password, "UTF-8"); //$NON-NLS-1$
				}
				sb.append(userInfo);
			} catch (UnsupportedEncodingException e) {
				sb.append(userName).append(":").append(password); //$NON-NLS-1$
			}
			sb.append("@"); //$NON-NLS-1$
		}
		// For S3 protocols the host field holds a bucket name, which is placed in front of the
		// jets3t default S3 host name with a dot between them.
		if (protocol == ProtocolEnum.S3 || protocol == ProtocolEnum.S3_SSL) {
			sb.append(host).append(".").append(Constants.S3_DEFAULT_HOSTNAME); //$NON-NLS-1$
		} else {
			sb.append(host);
		}
		// Plain S3 never carries a port; other protocols, S3_SSL included, get it only if it
		// parses as an int, so "" is silently dropped.
		if (protocol != ProtocolEnum.S3) {
			try {
				java.lang.Integer.parseInt(port);
				sb.append(":").append(port); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				// not a number - ignore
			}
		}
		// If FileURLParser finds the innermost address starting after position 0 of the path, the
		// text before it moves to the very front of the URL and only the rest follows the host;
		// the proxy position is shifted by that prefix length so it stays after the protocol
		// colon.
		java.lang.String path = FileURLParser.getMostInnerAddress(this.path);
		int i = this.path.indexOf(path);
		if (i > 0) {
			java.lang.String prePath = this.path.substring(0, i);
			sb.insert(0, prePath);
			if (proxyInx != -1) {
				proxyInx += prePath.length();
			}
			java.lang.String pathPost = this.path.substring(i);
			// A separator is added when the path part starts with neither '/' nor '\', so host "h"
			// and path "dir" give "h/dir" rather than "hdir".
			if (pathPost.length() > 0 && !pathPost.startsWith("/") && !pathPost.startsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
				sb.append("/"); //$NON-NLS-1$
			}
			sb.append(pathPost);
		} else {
			if (this.path.length() > 0 && !this.path.startsWith("/") && !this.path.startsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
				sb.append("/"); //$NON-NLS-1$
			}
			sb.append(this.path);
		}
		// Inserted last so the offsets used by the earlier inserts stay valid; the proxy text is
		// wrapped in parentheses.
		if (proxyInx != -1) {
			sb.insert(proxyInx, "(" + proxyString + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}
	
	/**
	 * With the default field values protocolName is set, so this returns false until clear empties
	 * it.
	 */
	private boolean isEmpty() {
		if (protocolName != null && protocolName.length() > 0) {
			return false;
		}
		if (host != null && host.length() > 0) {
			return false;
		}
		if (port != null && port.length() > 0) {
			return false;
		}
		if (userName != null && userName.length() > 0) {
			return false;
		}
		if (password != null && password.length() > 0) {
			return false;
		}
		if (path != null && path.length() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Pushes every field into the widgets. Once listeners are attached, each setText fires the
	 * matching modify listener, which copies the same value back and rebuilds the URL text; in
	 * anonymous mode the user widget shows the anonymous name, so userName becomes that name and
	 * password becomes empty through those listeners.
	 */
	private void updateWidgets() {
		// An UNKNOWN protocol has no label, so the raw name is shown instead.
		if (protocol != ProtocolEnum.UNKNOWN) {
			panel.protocolCombo.setText(protocol.getLabel());
		} else {
			panel.protocolCombo.setText(protocolName);
		}
		panel.hostText.setText(host);
		panel.portText.setText(port);
		if (anonymous) {
			panel.userText.setText(ANONYMOUS_USER);
			panel.passwordText.setText(""); //$NON-NLS-1$
		} else {
			panel.userText.setText(userName);
			panel.passwordText.setText(password);
		}
		panel.pathText.setText(path);
		applyAnonymousState();
		updateFieldLabels(protocol);
	}

	/**
	 * Set data to the panel.
	 * @param dataElement
	 */
	public void setData(URLDialogDataElement dataElement) {
		// Works on the resolved URL text. FileURLParser picks out the server part; whatever comes
		// before and after it in the input is kept as pathPre and pathPost and later wrapped
		// around the server URL's path to form the path field.
		java.lang.String inputData = dataElement.getURLDataResolved();
		java.lang.String sServerURL = FileURLParser.getSimplePathOrServer(inputData);
		int i = sServerURL == null ? -1 : inputData.indexOf(sServerURL);
		java.lang.String pathPre = i == -1 ? "" : inputData.substring(0, i); //$NON-NLS-1$
		java.lang.String pathPost = i == -1 ? "" : inputData.substring(i + sServerURL.length()); //$NON-NLS-1$
		
		// Input without a server part resets all fields and redraws instead of parsing.
		if (sServerURL == null) {
			clear();
			refreshView();
			return;
		}
		
		URL serverURL; 
		// The NullUrlStreamHandler lets java.net.URL parse protocols it has no handler for; on a
		// parse error the stack trace is printed and every field keeps its previous value.
		try {
			serverURL = new URL(null, sServerURL, new UrlEditDialog.NullUrlStreamHandler());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		
		// A file scheme becomes an empty protocol name, which validate then rejects.
		protocolName = !FILE_PROTOCOL.equals(serverURL.getProtocol()) ? serverURL.getProtocol() : ""; //$NON-NLS-1$
		protocol = ProtocolEnum.fromString(protocolName, ProtocolEnum.UNKNOWN);
		host = serverURL.getHost();
		// getPort returns -1 when the URL names no port, which becomes an empty field rather than
		// "-1".
		port = serverURL.getPort() != -1 ? java.lang.Integer.toString(serverURL.getPort()) : ""; //$NON-NLS-1$
		
		int index;
		// A host containing the S3 default host name marks an S3 URL: https selects S3_SSL,
		// anything else S3. The part before the dot that precedes that name becomes the bucket,
		// e.g. "data." followed by the default name gives index 5 and host "data"; if the name
		// starts the host the bucket is empty.
		if((index = host.indexOf(Constants.S3_DEFAULT_HOSTNAME)) != -1) 
		{
			if(ProtocolEnum.HTTPS.getId().equals(serverURL.getProtocol()))
				protocol = ProtocolEnum.S3_SSL;
			else
				protocol = ProtocolEnum.S3;
			if(index > 0)
				host = host.substring(0, index-1);
			else
				host = ""; //$NON-NLS-1$
		}
		
		java.lang.String userInfo = serverURL.getUserInfo();
		// User info is split on ':' and each part URL-decoded; "a:b" gives user "a" and password
		// "b", "a:b:c" leaves the password empty, and no user info empties both.
		java.lang.String[] aUserInfo = userInfo != null ? userInfo.split(":") : null; //$NON-NLS-1$
		userName = aUserInfo != null && aUserInfo.length > 0 ? decodeValue(aUserInfo[0]) : ""; //$NON-NLS-1$
		password = aUserInfo != null && aUserInfo.length == 2 ? decodeValue(aUserInfo[1]) : ""; //$NON-NLS-1$
		anonymous = ANONYMOUS_USER.equals(userName);
		path = pathPre + (serverURL.getPath() != null ? serverURL.getPath() : "") + pathPost; //$NON-NLS-1$
		
		refreshView();
	}

	/**
	 * Reverses the form encoding used in buildUrlString, so '+' becomes a space and %XX sequences
	 * become characters; URLDecoder throws IllegalArgumentException on a malformed % sequence, and
	 * that is not caught here.
	 */
	private java.lang.String decodeValue(java.lang.String s) {
		try {
			return URLDecoder.decode(s, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// shouldn't happen
			return s;
		}
	}

	/**
	 * Before createPanel or after disposal only the fields change.
	 */
	private void refreshView() {
		if (panel == null || panel.isDisposed()) {
			return;
		}
		updateWidgets();
	}

	/**
	 * Reset state of the edit page.
	 */
	public void clear() {
		// Empties every field without touching the widgets; callers that need the view to follow
		// call refreshView afterwards. Afterwards isEmpty is true.
		protocol = ProtocolEnum.UNKNOWN;
		protocolName = ""; //$NON-NLS-1$
		host = ""; //$NON-NLS-1$
		port = ""; //$NON-NLS-1$
		userName = ""; //$NON-NLS-1$
		password = ""; //$NON-NLS-1$
		path = ""; //$NON-NLS-1$
		anonymous = false;
	}

	/**
	 * Validates data for edit page.
	 */
	public void validate() throws MalformedURLException {
		// Checks run in order and the first failure is thrown: protocol name, host, port, then the
		// whole built string.
		if (protocolName == null || protocolName.length() == 0) {
			throw new MalformedURLException(UrlEditorMessages.RemoteBasic_protocolNotValid);
		}
		if (host == null || host.length() == 0) {
			throw new MalformedURLException(UrlEditorMessages.RemoteBasic_hostNameNotValid);
		}
		// An empty port passes; otherwise it must be an integer from 0 to 65535, e.g. "70000"
		// fails the range check and "8a" the number check.
		if (port != null && port.length() > 0) {
			try {
				int i = java.lang.Integer.valueOf(port);
				if (i < 0 || i > 65535) {
					throw new MalformedURLException(UrlEditorMessages.RemoteBasic_portValueOutOfRange);
				}
			} catch (NumberFormatException e) {
				throw new MalformedURLException(UrlEditorMessages.RemoteBasic_portNotANumber);
			}
		}
		// Parsing the built string catches syntax the field checks miss, while the handler keeps
		// unknown protocol names from failing on their own.
		java.lang.String sURL = buildUrlString(null);
		new URL(null, sURL, new UrlEditDialog.NullUrlStreamHandler());
	}
	
	/**
	 * Needs a created panel; listeners exist only after createPanel, so their calls always have
	 * one.
	 */
	private void updateUrlText() {
		panel.urlText.setText(getData().toString());
	}


	/**
	 * S3 and S3_SSL relabel host, user and password as bucket, access key and secret key and hide
	 * the port and anonymous widgets; every other protocol, UNKNOWN included, restores the
	 * standard labels and shows them. pack resizes each label to its new text.
	 */
	private void updateFieldLabels(ProtocolEnum protocol) {
		switch (protocol) {
		case S3:
		case S3_SSL:
				panel.hostLabel.setText("Bucket: ");
				panel.hostLabel.pack(true);
				panel.userLabel.setText("Access Key: ");
				panel.userLabel.pack(true);
				panel.passwordLabel.setText("Secret Key: ");
				panel.passwordLabel.pack(true);
				panel.portLabel.setVisible(false);
				panel.portText.setVisible(false);
				panel.anonymousButton.setVisible(false);
			break;
		default:
				panel.hostLabel.setText(UrlEditorMessages.RemoteBasic_host);
				panel.hostLabel.pack(true);
				panel.userLabel.setText(UrlEditorMessages.RemoteBasic_username);
				panel.userLabel.pack(true);
				panel.passwordLabel.setText(UrlEditorMessages.RemoteBasic_password);
				panel.passwordLabel.pack(true);
				panel.portLabel.setVisible(true);
				panel.portText.setVisible(true);
				panel.anonymousButton.setVisible(true);
			break;
		}
		
	}
	
	/**
	 * Widget holder; BasicPage reads and writes its private fields directly, as the enclosing
	 * class may.
	 */
	static class RemoteBasicPanel extends Composite {

		private Combo protocolCombo;
		private Text hostText;
		private Text portText;
		private Text userText;
		private Text passwordText;
		private Button anonymousButton;
		private Text pathText;
		private Text urlText;
		
		private Label userLabel;
		private Label passwordLabel;
		private Label portLabel;
		private Label hostLabel;

		public RemoteBasicPanel(Composite parent, int style) {
			super(parent, style);
			// Zero margins and spacing so the group fills the parent edge to edge.
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginTop = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			setLayout(gridLayout);

	      createGroup(this);
	    }

	    /**
	     * Two-column grid: each label is followed by its field on the same row, while the
	     * anonymous checkbox spans both columns.
	     */
	    private Composite createGroup(Composite rightComposite) {
			Group standardGroup = new Group(rightComposite, SWT.NONE);
			standardGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout g2 = new GridLayout();
			g2.numColumns = 2;
			g2.marginHeight = 10;
			g2.marginWidth = 10;
			standardGroup.setLayout(g2);
			
			standardGroup.setText(UrlEditorMessages.RemoteBasic_connection);

			
			Label l;
			l = new Label(standardGroup, SWT.NONE);
			l.setText(UrlEditorMessages.RemoteBasic_protocol);
			protocolCombo = new Combo(standardGroup, SWT.BORDER);
			protocolCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Only the server protocols from ProtocolEnum are listed, but the combo still accepts
			// typed text.
			for (ProtocolEnum protocolEnum : ProtocolEnum.serverValues()) {
				protocolCombo.add(protocolEnum.getLabel());
			}
			hostLabel = new Label(standardGroup, SWT.NONE);
			hostLabel.setText(UrlEditorMessages.RemoteBasic_host);
			hostText = new Text(standardGroup, SWT.BORDER);
			hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			portLabel = new Label(standardGroup, SWT.NONE);
			portLabel.setText(UrlEditorMessages.RemoteBasic_port);
			portText = new Text(standardGroup, SWT.BORDER);
			portText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			portText.setTextLimit(5);
			// Rejects any insertion longer than five characters or containing a non-digit;
			// deletions carry empty text and always pass. With the five-character limit the field
			// can reach 99999, so validate still checks the 65535 bound.
			portText.addListener(SWT.Verify, new Listener() {
				
				@Override
				public void handleEvent(Event e) {
					java.lang.String string = e.text;
					if (string.length() > 5) {
						e.doit = false;
						return;
					}
					char[] chars = new char[string.length()];
					string.getChars(0, chars.length, chars, 0);
					for (int i = 0; i < chars.length; i++) {
						if ('0' > chars[i] || chars[i] > '9') {
							e.doit = false;
							return;
						}
					}
				}
			});
			anonymousButton = new Button(standardGroup, SWT.CHECK);
			anonymousButton.setText(UrlEditorMessages.RemoteBasic_anonymous);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	        gridData.horizontalSpan = 2;
			anonymousButton.setLayoutData(gridData);
			userLabel = new Label(standardGroup, SWT.NONE);
			userLabel.setText(UrlEditorMessages.RemoteBasic_username);
			userText = new Text(standardGroup, SWT.BORDER);
			userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			passwordLabel = new Label(standardGroup, SWT.NONE);
			passwordLabel.setText(UrlEditorMessages.RemoteBasic_password);
			passwordText = new Text(standardGroup, SWT.BORDER);
			passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			l = new Label(standardGroup, SWT.NONE);
			l.setText(UrlEditorMessages.RemoteBasic_path);
			pathText = new Text(standardGroup, SWT.BORDER);
			pathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			// Read-only, disabled display of the URL built from the fields; only updateUrlText
			// writes it.
			l = new Label(standardGroup, SWT.NONE);
			l.setText("URL: ");
			urlText = new Text(standardGroup, SWT.BORDER);
			urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			urlText.setEditable(false);
			urlText.setEnabled(false);
			return standardGroup;
		}
	    
	}
	
}
