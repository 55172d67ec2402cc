/*
 * Lists ServerBean entries under a servers root, and each item takes the name server from
 * ServerBean's root declaration, giving server elements directly inside servers with no wrapper.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "servers")
public class ServersBean {

	private List<ServerBean> fServers;

	@XmlElementRef(name = "server")
	public List<ServerBean> getServers() {
		return fServers;
	}

	public void setServers(List<ServerBean> servers) {
		this.fServers = servers;
	}

}
