/*
 * Writes ScriptRuntime objects out as script source. For each script it first declares helper
 * arrays for its pre values, its assignments, its before-scripts with durations, and its timed At
 * entries. It then writes a Script constructor call that refers to those arrays by name, or passes
 * null when one is absent. The three-argument serializeScripts must run first, because it records
 * the model used to look up each description. It also records the init script, which is written
 * once ahead of the others and skipped in the list.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.ScriptsModel;
import com.brivorio.master.runtime.ScriptRuntime;

import java.io.PrintStream;

import static com.brivorio.formats.u3d.exporterlite.U3DExporterLite.serializeRuntimeView;
import static com.brivorio.formats.u3d.exporterlite.U3DExporterLite.string;
import static com.brivorio.formats.u3d.exporterlite.U3DExporterLite.validate;

public class ScriptWriter {
    private PrintStream out;
    private ScriptsModel model;
    private ScriptRuntime initScript;

    public ScriptWriter(PrintStream out) {
        this.out = out;
    }

    public void serializeScripts(ScriptsModel scriptsModel, ScriptRuntime initScript, ScriptRuntime[] scripts) {
        this.model = scriptsModel;
        this.initScript = initScript;
        // model and initScript are stored before this check, so later single-script calls still
        // see them when scripts is null.
        if (scripts == null) return;

        if (initScript != null) {
            out.println();
            out.println("    var INIT_SCRIPT_NAME = "+string(validate(initScript.id))+";");
        }

        out.println("    var SCRIPT = new Array("+(scripts.length+1)+");");
        if (initScript!=null) serializeScript(initScript);
        serializeScripts(scripts);
    }

    public void serializeScripts(ScriptRuntime[] scripts) {
        if (scripts == null) return;
        if (scripts.length == 0) return;
        for (int j=0; j<scripts.length; j++) {
            // The init script is matched by reference and was already written, so it is not
            // repeated.
            if (scripts[j] == initScript) continue;

            serializeScript(scripts[j]);
        }
    }

    public void serializeScript(ScriptRuntime script) {
        if (script == null) return;
        out.println();

        //...must be valid variable name
        String id = validate(script.id);
        // Each helper array is written before the Script line that names it; a part that is absent
        // or empty stays the literal null.
        String preName = "null";
        if (script.pre != null && script.pre.length>0) {
            preName = id+"_PRE";
            writePreArray(preName, script.pre);
        }

        String assignName = "null";
        if (script.assign!=null && script.assign.length>0) {
            assignName = id+"_ASSIGN";
            writeAssignArray(assignName, script.assign);
        }


        String beforeName = "null";
        String durationName = "null";
        if (script.beforeScript != null && script.beforeScript.length > 0) {
            beforeName = id+"_BEFORE";
            durationName = id+"_DURATION";
            writeBeforeArray(beforeName, durationName, script.beforeScript, script.beforeDuration);
        }

        String atName = "null";
        if (script.atT != null && script.atT.length>0) {
            atName = id+"_AT";
            writeAtArray(atName, script);
        }

        //-original description
        String desc = model.getScript(script.id).getDesc();

        // The same Script object is bound to the variable and to SCRIPT, under both the id and the
        // description.
        out.print("    "+id+" = SCRIPT[\""+id+"\"] = SCRIPT["+string(desc)+"] = new Script( ");
        out.print(string(id));
        out.print(", ");
        out.print(string(desc));
        out.print(", ");
        out.print(false);
        out.print(", ");
        out.print(preName);
        out.print(", ");
        out.print(assignName);
        out.print(", ");
        out.print(beforeName);
        out.print(", ");
        out.print(durationName);
        out.print(", ");
        out.print(atName);
        out.println(" );");
    }

    // pres holds key/value pairs
    private void writePreArray(String arrayName, String[] pres) {
        out.println("    var "+arrayName+" = new Array("+pres.length+");");
        // Entries come in pairs, key then value: {a, b, c, d} writes a keyed to b and c keyed to
        // d. An odd last element is ignored. The declared length is the element count, not the
        // pair count.
        for (int j=0; j<pres.length/2; j++) {
            out.print("      ");
            out.print(arrayName);
            out.print("[");
            out.print(string(validate(pres[2*j])));
            out.print("] = ");
            out.print(string(validate(pres[2*j+1])));
            out.println(";");
        }
    }

    // assigns holds key/value pairs; values are written without validation
    private void writeAssignArray(String arrayName, String[] assigns) {
        out.println("    var "+arrayName+" = new Array("+assigns.length+");");
        for (int j=0; j<assigns.length/2; j++) {
            out.print("      ");
            out.print(arrayName);
            out.print("[");
            out.print(string(validate(assigns[2*j])));
            out.print("] = ");
            out.print(string(assigns[2*j+1]));
            out.println(";");
        }
    }

    private void writeBeforeArray(String arrayName, String durationArrayName,
                                  ScriptRuntime[] beforeScript, float[] beforeDuration) {
        // When durations are given, their array must be at least as long as beforeScript, because
        // the loop indexes it with every j.
        out.println("    var "+arrayName+" = new Array("+beforeScript.length+");");
        if (beforeDuration != null) {
            out.println("    var "+durationArrayName+" = new Array("+beforeDuration.length+");");
        } else {
            out.println("    var "+durationArrayName+" = new Array("+beforeScript.length+");");
        }

        for (int j=0; j<beforeScript.length; j++) {
            out.print("      ");
            out.print(arrayName);
            out.print("[");
            out.print(j);
            out.print("] = ");
            out.print(string(validate(beforeScript[j].id)));
            out.println(";");
            out.print("      ");
            out.print(durationArrayName);
            out.print("[");
            out.print(j);
            out.print("] = ");
            if (beforeDuration == null) {
                out.print("null");
            } else {
                out.print(beforeDuration[j]);
            }
            out.println(";");
        }
    }

    private void writeAtArray(String arrayName, ScriptRuntime script) {
        // atT fixes the entry count, and each other at-array is read at the same index j.
        // atNextIdx is read without a null check, so it must cover every entry.
        out.println("    var "+arrayName+" = new Array("+script.atT.length+");");
        for (int j=0; j<script.atT.length; j++) {
            String view = "null";
            if (script.atView != null && script.atView[j] != null) {
                // serializeRuntimeView receives the stream and runs before this entry's line is
                // started, so anything it prints comes ahead of that line. Its returned value is
                // quoted as the view argument.
                view = string(serializeRuntimeView(out, script.atView[j]));
            }

            String asgnArrayName = "null";
            if (script.atAssign != null && script.atAssign[j] != null && script.atAssign[j].length>0) {
                // Every entry reuses the name arrayName_ASSIGN, and each At is written right after
                // its own array, so it picks up the one declared just before it. Keys and values
                // here go through string without validate.
                asgnArrayName = arrayName+"_ASSIGN";
                out.println("    var "+asgnArrayName+" = new Array("+script.atAssign[j].length+");");
                for (int l=0; l<script.atAssign[j].length/2; l++) {
                    out.print("        ");
                    out.print(asgnArrayName);
                    out.print("[");
                    out.print(string(script.atAssign[j][2*l]));
                    out.print("] = ");
                    out.print(string(script.atAssign[j][2*l+1]));
                    out.println(";");
                }
            }

            out.print("      ");
            out.print(arrayName);
            out.print("[");
            out.print(j);
            out.print("] = ");

            out.print("new At( ");

            out.print(script.atT[j]);
            out.print(", ");
            out.print(view);
            out.print(", ");
            if (script.atSequence != null && script.atSequence[j] != null) {
               out.print(string(validate(script.atSequence[j].id)));
            } else {
                out.print("null");
            }
            out.print(", ");
            // atSequenceP is checked only as a whole, so when it is present its value is printed
            // for every entry.
            if (script.atSequenceP == null) {
                out.print("null");
            } else {
                out.print(script.atSequenceP[j]);
            }
            out.print(", ");
            if (script.atSequenceID != null && script.atSequenceID[j] != null) {
                out.print(string(validate(script.atSequenceID[j])));
            } else {
                out.print("null");
            }
            out.print(", ");
            // The sixth At argument is always null.
            out.print("null");
            out.print(", ");
            if (script.atScript == null || script.atScript[j] == null) {
                out.print("null");
            } else {
                out.print(string(validate(script.atScript[j].id)));
            }
            out.print(", ");
            out.print(asgnArrayName);
            out.print(", ");
            out.print(script.atNextIdx[j]);
            out.println(");");
        }
    }
}
