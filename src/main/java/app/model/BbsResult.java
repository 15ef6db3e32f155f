/*
 * One board page as BbsApi builds it. items starts as an empty list, so callers can add to
 * getItems() directly, while header stays null until set.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the board: the notice and the posts.
 */
public class BbsResult {

	private BbsHeader header;
	private List<BbsItem> items = new ArrayList<BbsItem>();

	public BbsHeader getHeader() {
		return header;
	}
	public void setHeader(BbsHeader header) {
		this.header = header;
	}
	public List<BbsItem> getItems() {
		return items;
	}
	public void setItems(List<BbsItem> items) {
		this.items = items;
	}
}
