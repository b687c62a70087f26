/*
 * Serializable model object that can hand out the ScriptsModel it holds.
 */
package com.brivorio.master.model;

import com.brivorio.serialize.XMLSerializable;

public interface ScriptModelContainer extends XMLSerializable {

	ScriptsModel getScriptsModel();

}
