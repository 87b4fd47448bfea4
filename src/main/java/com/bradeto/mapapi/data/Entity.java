package com.bradeto.mapapi.data;

import org.json.JSONObject;

/**
 * Something inside a geometry, such as a shop or service in a room: "id", "nm" and optional
 * detail type "dt" and detail object "dtl".
 */
public class Entity
{
	private int id;
	private String name;
	private int detailType;
	private Object detailObject;

	static Entity load(JSONObject json) throws Exception
	{
		Entity entity = new Entity();
		entity.id = json.getInt("id");
		entity.name = json.optString("nm", "");
		entity.detailType = json.optInt("dt", 0);
		entity.detailObject = json.optJSONObject("dtl");
		return entity;
	}

	public int getId() { return id; }

	public String getName() { return name; }

	public int getDetailType() { return detailType; }

	public Object getDetailObject() { return detailObject; }
}
