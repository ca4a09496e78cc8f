package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLStringUtils;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.protocols.proxy.ProxyProtocolEnum;

/**
 * <code>ProxyUrlEditor</code> is used to show and edit proxy settings.
 * 
 */
public class ProxyUrlEditor implements UrlDataEditor {

	/**
	 * Null until createControl runs; refresh checks it so setData also works with no panel.
	 */
	private ProxyPanel panel;
	private String protocol;
	private String host;
	private String port;
	private String userName;
	private String password;
	// we need graph because of resolving parameters in user and password field
	private ETLGraph graph = URLDialogDataElement.getGraph();
	
	public Composite createControl(Composite parent, int style) {
		panel = new ProxyPanel(parent, style);
		// Runs before the listeners are attached; besides filling the widgets it replaces null
		// fields with defaults that getData relies on.
		updateWidgets();
		panel.proxyTypeCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				protocol = panel.proxyTypeCombo.getText();
			}
		});
		
		panel.hostText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				host = panel.hostText.getText();
			}
		});
		
		panel.userNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				userName = panel.userNameText.getText();
			}
		});
		
		panel.portText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				port = panel.portText.getText();
			}
		});

		panel.passwordText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				password = panel.passwordText.getText();
			}
		});
		
		// Copies every field once more while the panel is disposed, so the values stay readable
		// after the dialog closes.
		panel.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				protocol = panel.proxyTypeCombo.getText();
				host = panel.hostText.getText();
				port = panel.portText.getText();
				userName = panel.userNameText.getText();
				password = panel.passwordText.getText();
			}
		});
		
		return panel;
	}
	
	@Override
	public URLDialogDataElement getData() {
		int proxyPort;
		try {
			// A blank or non-numeric port becomes -1 and is then treated as no port; for example
			// "abc" gives -1 and no ":port" suffix.
			proxyPort = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			proxyPort = -1;
		}
		
		// When host, user and password are empty and the port is not positive, no proxy URL is
		// built and null is returned, whatever protocol is chosen.
		if (host.length() == 0 && proxyPort <= 0 && userName.length() == 0 && password.length() == 0) {
			// nothing filled in, so proxy will not be used
			return null;
		}
		
		StringBuilder sb = new StringBuilder(128);
		// Protocol text that does not match a known value falls back to the HTTP proxy type.
		ProxyProtocolEnum proxyEnum = ProxyProtocolEnum.fromString(protocol, ProxyProtocolEnum.PROXY_HTTP);
		
		sb.append(proxyEnum.toString());
		if (proxyEnum == ProxyProtocolEnum.NO_PROXY) {
			// NO_PROXY yields only the protocol name and a colon, with no host or credentials.
			return new URLDialogDataElement(sb.append(":").toString());
		} else {
			sb.append("://");
			
			// User info is added when either part is set; for example user "a b" with an empty
			// password gives "a+b:@".
			if (userName.length() != 0 || password.length() != 0) {
				try {
					// The fields themselves are overwritten with the resolved values, so after
					// getData the editor holds resolved text instead of the references typed.
					userName = URLStringUtils.resolveRef(graph, userName);
					String userInfo = URLEncoder.encode(userName, "UTF-8");
					userInfo += ":";
					password = URLStringUtils.resolveRef(graph, password);
					userInfo += URLEncoder.encode(password, "UTF-8");
					userInfo += "@";
					sb.append(userInfo);
				} catch (UnsupportedEncodingException e) {
					// substitute with unescaped
					sb.append(userName).append(":").append(password).append("@");;
				}
			}
			sb.append(host);
			// The port is added only when positive; host "proxy" with port "8080" ends as
			// "proxy:8080".
			sb.append(proxyPort > 0 ? ":" + proxyPort : "");
			
			return new URLDialogDataElement(sb.toString());
		}
	}

	public void setData(URLDialogDataElement sProxyURL) {
		// A null element or null original string resets all fields to defaults and refreshes the
		// widgets.
		if (sProxyURL == null || sProxyURL.getURLDataOriginal() == null) {
			clear();
			refresh();
			return;
		}
		URL proxyURL;
		try {
			// Passing an explicit stream handler lets java.net.URL accept schemes it has no
			// built-in handler for.
			proxyURL = sProxyURL == null ? null : new URL(null, sProxyURL.getURLDataResolved(), new UrlEditDialog.NullUrlStreamHandler());
		} catch (MalformedURLException e) {
			// On a parse failure the fields and widgets keep their previous values.
			e.printStackTrace();
			return;
		}
		protocol = proxyURL.getProtocol();
		host = proxyURL.getHost();
		// java.net.URL reports a missing port as -1, which is kept as empty text.
		port = proxyURL.getPort() != -1 ? Integer.toString(proxyURL.getPort()) : "";
		
		String userInfo = proxyURL.getUserInfo();
		// For example "u:p" splits into user "u" and password "p", "u" alone leaves the password
		// empty, and "u:p:x" gives three parts, so the password is empty.
		String[] aUserInfo = userInfo != null ? userInfo.split(":") : null;
		
		userName = aUserInfo != null && aUserInfo.length > 0 ? decode(aUserInfo[0]) : "";
		password = aUserInfo != null && aUserInfo.length == 2 ? decode(aUserInfo[1]) : "";

		refresh();
	}
	
	/**
	 * Reverses URLEncoder, turning "a+b" back into "a b"; if UTF-8 were unsupported the raw text
	 * is returned.
	 */
	private String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	private void refresh() {
		if (panel != null && !panel.isDisposed()) {
			updateWidgets();
		}
	}
	
	private void updateWidgets() {
		// Null fields get defaults, NO_PROXY and empty strings, before being written to the
		// widgets.
		if (protocol == null)
			protocol = ProxyProtocolEnum.NO_PROXY.toString();
		if (host == null)
			host = "";
		if (port == null)
			port = "";
		if (userName == null)
			userName = "";
		if (password == null)
			password = "";
		
		panel.proxyTypeCombo.setText(protocol);
		panel.hostText.setText(host);
		panel.portText.setText(port);
		panel.userNameText.setText(userName);
		panel.passwordText.setText(password);
		
		// setText on the combo does not fire its selection listener, so enablement is updated here
		// explicitly.
		panel.updateEnabled();
	}

	public void clear() {
		protocol = ProxyProtocolEnum.NO_PROXY.toString();
		host = "";
		port = "";
		userName = "";
		password = "";
	}
	
	@Override
	public void validate() throws MalformedURLException {
		// Checks run in order: protocol present, NO_PROXY short-circuit, host present, port range,
		// then a full parse of the built URL.
		if (protocol == null || protocol.length() == 0) {
			throw new MalformedURLException(UrlEditorMessages.RemoteProxy_proxyProtocolNotValid);
		}
		if (ProxyProtocolEnum.NO_PROXY.getProxyString().equalsIgnoreCase(protocol)) {
			// no proxy - no host name needed
			return;
		}

		if (host == null || host.length() == 0) {
			throw new MalformedURLException(UrlEditorMessages.RemoteProxy_proxyHosNameNotValid);
		}
		
		if (port != null && port.length() > 0) {
			try {
				// An empty port is allowed; "70000" fails the range check and "8o" fails as not a
				// number.
				int i = Integer.valueOf(port);
				if (i < 0 || i > 65535)
					throw new MalformedURLException(UrlEditorMessages.RemoteProxy_portValueNotValid);
			} catch (NumberFormatException e) {
				throw new MalformedURLException(UrlEditorMessages.RemoteProxy_portNotANumber);
			}
		}
		
		// The host was checked non-empty above, so getData returns an element here; its parse can
		// still throw MalformedURLException, which propagates.
		URLDialogDataElement sURL = getData();
		new URL(null, sURL.getURLDataResolved(), new UrlEditDialog.NullUrlStreamHandler());
	}

	private static class ProxyPanel extends Composite {
		private Combo proxyTypeCombo;
		private Text hostText;
		private Text portText;
		private Text userNameText;
		private Text passwordText;
		
		public ProxyPanel(Composite parent, int style) {
			super(parent, style);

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
			
			createProxyGroup(this);
			
		}

		private Composite createProxyGroup(Composite rightComposite) {
			Group proxyGroup = new Group(rightComposite, SWT.NONE);

			proxyGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout g2 = new GridLayout();
			g2.numColumns = 2;
			g2.marginHeight = 10;
			g2.marginWidth = 10;
			proxyGroup.setLayout(g2);
			proxyGroup.setText(UrlEditorMessages.RemoteProxy_proxy);

			Label label = new Label(proxyGroup, SWT.NONE);
			label.setText(UrlEditorMessages.RemoteProxy_proxyType);
			proxyTypeCombo = new Combo(proxyGroup, SWT.BORDER | SWT.READ_ONLY);
			proxyTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Items use each enum's toString, the same text getData and updateWidgets use.
			for (ProxyProtocolEnum protocolEnum : ProxyProtocolEnum.values()) {
				proxyTypeCombo.add(protocolEnum.toString());
			}
			proxyTypeCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateEnabled();
				}
			});

			label = new Label(proxyGroup, SWT.NONE);
			label.setText(UrlEditorMessages.RemoteProxy_proxyHost);
			hostText = new Text(proxyGroup, SWT.BORDER);
			hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			label = new Label(proxyGroup, SWT.NONE);
			label.setText(UrlEditorMessages.RemoteProxy_proxyPort);
			portText = new Text(proxyGroup, SWT.BORDER);
			portText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			label = new Label(proxyGroup, SWT.NONE);
			label.setText(UrlEditorMessages.RemoteProxy_proxyUsername);
			userNameText = new Text(proxyGroup, SWT.BORDER);
			userNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			label = new Label(proxyGroup, SWT.NONE);
			label.setText(UrlEditorMessages.RemoteProxy_proxyPwd);
			passwordText = new Text(proxyGroup, SWT.BORDER);
			passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			return proxyGroup;
		}

		private void updateEnabled() {
			// Host, port and credential fields are disabled only when the combo text maps to
			// NO_PROXY.
			boolean noProxy = ProxyProtocolEnum.fromString(proxyTypeCombo.getText()) == ProxyProtocolEnum.NO_PROXY;
			hostText.setEnabled(!noProxy);
			portText.setEnabled(!noProxy);
			userNameText.setEnabled(!noProxy);
			passwordText.setEnabled(!noProxy);
		}
		
	}

}
