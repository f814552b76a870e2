/*
 * Holds one beer entry for the beer list, built either from a server JSON object or, marked
 * special, from a plain name and id.
 */
package com.taldaren.mobilrestaurace.pivovar;

import org.json.JSONException;
import org.json.JSONObject;

public class pivo_class
{
	public pivo_class(JSONObject json)
	{
		// A missing key stops parsing at that field: earlier fields keep their values, and later
		// ones stay 0 or null.
		try
		{
			parent_id = json.getInt("parent_id");
			name = json.getString("name");
			id = json.getInt("id");
			kategorie = json.getInt("kategorie");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public pivo_class(String name, int id)
	{
		// special selects the second row layout in pivo_listview_adapter.
		special = true;
		this.name = name;
		this.id = id;
	}
	
	boolean special = false;
	
	public int getParent_id()
	{
		return parent_id;
	}
	public void setParent_id(int parent_id)
	{
		this.parent_id = parent_id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	private int parent_id;
	private String name;
	int id;
	int kategorie;

}
