/* Stand-in for the game's server (JalsaVan): a question group (a tab in the games list) and its topics. */
package server;

import java.util.ArrayList;
import java.util.List;

public class Group {

	public final int id;
	public String name;
	/** the standard group 1 is not leavable; others may be */
	public boolean leavable;
	/** the topics (question categories) of the group, in order */
	public final List<Integer> categoryIds = new ArrayList<Integer>();

	Group(int id, String name, boolean leavable) {
		this.id = id;
		this.name = name;
		this.leavable = leavable;
	}
}
