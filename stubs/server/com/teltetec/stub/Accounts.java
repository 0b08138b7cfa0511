/*
 * Stand-in for the data of the agents' messaging server (see MessageServer): the companies, their
 * agent groups and accounts, quick-message groups and the about-us text, read from a JSON data file
 * (stubs/accounts.json), plus what the server keeps while it runs: sessions, visitors, offline
 * messages and guestbook entries, quick messages, client notes, call records, transfers and
 * feedback. Nothing is written back to the file.
 */
package com.teltetec.stub;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accounts {

	final String about;
	final Map<Integer, Company> companies = new LinkedHashMap<Integer, Company>();
	final Map<String, Agent> byUsername = new HashMap<String, Agent>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();

	Accounts(JSONObject root) throws JSONException {
		about = root.optString("about", "");
		JSONArray cs = root.getJSONArray("companies");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			Company company = new Company(c.getInt("id"), c.optJSONArray("quickGroups"));
			JSONArray groups = c.getJSONArray("groups");
			for (int j = 0; j < groups.length(); j++) {
				JSONObject g = groups.getJSONObject(j);
				JSONArray agents = g.getJSONArray("agents");
				for (int k = 0; k < agents.length(); k++) {
					Agent a = new Agent(company, g.getString("name"), agents.getJSONObject(k));
					company.agents.add(a);
					byUsername.put(a.username, a);
				}
			}
			companies.put(company.id, company);
		}
	}

	public static Accounts load(String path) throws IOException, JSONException {
		return new Accounts(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
	}

	/** The agent whose username and password (and uid, when given) match, else null. */
	Agent check(String username, String password, int uid) {
		Agent a = byUsername.get(username);
		if (a == null || !a.password.equals(password) || (uid != 0 && uid != a.uid)) {
			return null;
		}
		return a;
	}

	static class Company {
		final int id;
		final JSONArray quickGroups;
		final List<Agent> agents = new ArrayList<Agent>();
		final Map<Integer, Visitor> visitors = new LinkedHashMap<Integer, Visitor>();
		/** client notes by visitor id */
		final Map<Integer, JSONObject> clients = new HashMap<Integer, JSONObject>();
		/** call records by the agent's own number, newest last */
		final Map<String, List<JSONObject>> calls = new HashMap<String, List<JSONObject>>();
		/** open transfer requests by visitor id */
		final Map<Integer, Transfer> transfers = new HashMap<Integer, Transfer>();

		Company(int id, JSONArray quickGroups) {
			this.id = id;
			this.quickGroups = quickGroups == null ? new JSONArray() : quickGroups;
		}

		Agent agent(int uid) {
			for (Agent a : agents) {
				if (a.uid == uid) {
					return a;
				}
			}
			return null;
		}

		boolean hasQuickGroup(int id) {
			for (int i = 0; i < quickGroups.length(); i++) {
				if (quickGroups.optJSONObject(i).optInt("id") == id) {
					return true;
				}
			}
			return false;
		}
	}

	static class Agent {
		final Company company;
		final String groupName;
		/** the account as the data file has it; realname, mobile, email and remark may change */
		final JSONObject data;
		final int uid;
		final String username;
		final String password;
		final boolean iskf;
		final JSONArray quick;
		long session;
		/** 1 offline, 2 online, 3 away */
		int state = 1;
		long lastSeen;
		/** connections that carried this session, most recent last */
		final LinkedList<Channel> channels = new LinkedList<Channel>();
		final List<JSONObject> offMsg = new ArrayList<JSONObject>();
		final List<JSONObject> gbook = new ArrayList<JSONObject>();

		Agent(Company company, String groupName, JSONObject data) throws JSONException {
			this.company = company;
			this.groupName = groupName;
			this.data = data;
			uid = data.getInt("uid");
			username = data.getString("username");
			password = data.getString("password");
			iskf = data.optInt("iskf", 0) == 1;
			quick = data.has("quick") ? data.getJSONArray("quick") : new JSONArray();
		}

		boolean online() {
			return session != 0;
		}

		String realname() {
			return data.optString("realname", "客服");
		}

		/** The most recent live connection of this session, or null. */
		Channel live() {
			for (int i = channels.size() - 1; i >= 0; i--) {
				if (channels.get(i).isActive()) {
					return channels.get(i);
				}
			}
			return null;
		}

		/** The account without its password: the login reply and the profile (16). */
		JSONObject info() throws JSONException {
			JSONObject o = new JSONObject(data.toString());
			o.remove("password");
			o.remove("quick");
			o.put("cid", company.id);
			return o;
		}

		/** An entry of the 13 load's "users" lists. */
		JSONObject entry() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("uid", uid);
			o.put("realname", realname());
			o.put("state", state);
			// the app shows a present remark instead of the state label, so only a real one is sent
			if (data.optString("remark").length() > 0) {
				o.put("remark", data.optString("remark"));
			}
			o.put("cid", company.id);
			o.put("iskf", iskf ? 1 : 0);
			return o;
		}
	}

	static class Visitor {
		final Company company;
		final int id;
		final long session;
		final Channel channel;
		/** B-keys: B1 ip, B3 location, B4 referrer, B5 page, B6 enter time, B7 id, B8 agent, B10 state, B11 title, created */
		final JSONObject info;
		/** 1 left, 2 online, 101 invited, 102 refused, 104 chat ended, 105 chatting */
		int state = 2;
		/** the agent inviting or serving, 0 for none */
		int agent;

		Visitor(Company company, int id, long session, Channel channel, JSONObject info) {
			this.company = company;
			this.id = id;
			this.session = session;
			this.channel = channel;
			this.info = info;
		}

		JSONObject json() throws JSONException {
			info.put("B8", agent);
			info.put("B10", state);
			return new JSONObject(info.toString());
		}
	}

	static class Transfer {
		final int from;
		final Set<Integer> targets = new HashSet<Integer>();
		int acceptedBy;

		Transfer(int from) {
			this.from = from;
		}
	}
}
