/*
 * Plain mutable base record layered on BaseMapping. It carries the fields id, name, desc, chinese
 * and regex, each read and written through a getter and setter, and adds no other behaviour.
 */
package ai.mapping.meta;

import ai.mapping.BaseMapping;

/**
 * 元数据（属性、关系）的公共字段
 */
public class BaseMeta extends BaseMapping {
	private int id;
	private String name;
	private String desc;
	private String chinese;
	private String regex;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getChinese() {
		return chinese;
	}

	public void setChinese(String chinese) {
		this.chinese = chinese;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}
}
