/*
 * Prints JavaScript that rebuilds a tree of sequences with their waypoints and per-waypoint
 * material swaps. serializeSequences recurses into a sequence's children before printing that
 * sequence, so the sub-sequence, waypoint and swap arrays it refers to are declared earlier in the
 * output. Names come from the validated sequence id: A gets A_SUB and A_WP, and waypoint j of A
 * gets A_WP_swap_j. The MaterialSwapper decides which swaps are printed.
 */
package com.brivorio.formats.u3d.exporterlite;

import com.brivorio.master.model.OrientationModel;
import com.brivorio.master.model.PivotModel;
import com.brivorio.master.model.PositionModel;
import com.brivorio.master.model.SequenceModel;
import com.brivorio.master.model.SwapMaterialModel;
import com.brivorio.master.model.WaypointModel;

import java.io.PrintStream;
import java.util.Vector;

/**
 *	<b>Purpose</b>: SequenceSerializer writes javascript of stored 
 *	sequence model data. 
 *
 *	SequenceSerializer exports both sequences and their waypoints,
 *	including material swaps of each waypoint.
 */
 public class SequenceSerializer {
    private PrintStream out; 
    private MaterialSwapper materialSet;
    
    public SequenceSerializer(PrintStream out, MaterialSwapper materialSet) {
    	this.out = out;
    	this.materialSet = materialSet;
    }

    /**
     * Entry point - starts with an empty parent.
    */
    public void serializeSequences(Vector sequences) {
    	// Top-level sequences go into an array named SEQUENCE with an empty parent and are keyed
    	// by id.
    	serializeSequences("","SEQUENCE",sequences,false);
	}
	
    /** 
     * Recursive call for sub-sequences. 
    */
    public String serializeSequences(String parent,
							    	String arrayName,
							        Vector sequences,
									boolean sub) {
		
		out.println();
		
        // A null or empty list still declares an empty array but returns null, so the parent's
        // constructor receives the literal null.
        if ((sequences == null) || (sequences.size() == 0)) {
			out.println("    var "+arrayName+" = new Array();");
			return null;
        }

		out.println("    var "+arrayName+" = new Array("+sequences.size()+");");
		
        for (int j = 0; j < sequences.size(); j++) {
        	SequenceModel seq = (SequenceModel) sequences.elementAt(j);

			String id    = U3DExporterLite.validate(seq.getID());
			String subSequencesName   = id+"_SUB";
			// Child arrays are written first because the Sequence line below refers to them by
			// name; a null return prints as null through PrintStream.print.
			String subSeqArray = serializeSequences(id,subSequencesName,seq.getSequence(),true);
			
			String wayPointName = id+"_WP";
			String wayPointArray = serializeWaypoints(id,wayPointName,seq.getWaypoint());
			
			// Sub-sequences are stored by position; top-level ones are stored by id and also
			// assigned to a global of that name, e.g. S1 = SEQUENCE["S1"] = new Sequence(...).
			if(sub) {
				out.print("    "+arrayName+"["+j+"] = new Sequence(");
			}
			else {
				out.print("    "+id+" = "+arrayName+"[\""+id+"\"] = new Sequence(");				
			}

			out.print(U3DExporterLite.string(parent));
			out.print(',');            
			out.print(U3DExporterLite.string(id));
			out.print(',');            
			out.print(U3DExporterLite.string(seq.getDesc()));
			out.print(',');            
			out.print(U3DExporterLite.string(seq.getObject()));
			out.print(',');            
			out.print(subSeqArray);
			out.print(',');            
			out.print(wayPointArray);
			out.println(");");
        }
        
	    return arrayName;
    }

	public String serializeWaypoints(String parent,
								     String arrayName,
								     Vector wayPoints) {

	    // Unlike sequences, no array is declared for a null or empty list; the caller prints null
	    // in its place.
	    if (wayPoints == null) 
			return null;
	    if (wayPoints.size() == 0) 
			return null;

		out.println("    var "+arrayName+" = new Array("+wayPoints.size()+");");

		for (int j = 0; j < wayPoints.size(); j++) {
			WaypointModel wp = (WaypointModel) wayPoints.elementAt(j);

			wp.getID();

			// Stays the string null when there are no swaps, so the Waypoint constructor gets a
			// null argument.
			String swapsArray = "null";
			Vector swaps = wp.getSwapMaterial();
			if ((swaps != null) && (swaps.size() > 0)) {
				swapsArray = arrayName + "_swap_" + j;
				out.println("    var "+swapsArray+" = new Array();");				
				for (int k = 0; k < swaps.size(); k++) {
					SwapMaterialModel swap = (SwapMaterialModel) swaps.elementAt(k);
					String swapFrom = swap.getMaterial();
					String swapTo   = U3DExporterLite.string(swap.getSwap());
					
					// Material-to-material swap: printed only when the target differs from the
					// source and the source is a material in use; the source is written unquoted.
					// getSwap() is dereferenced, so each swap needs a target.
					if((!swap.getSwap().equals(swapFrom)) && materialSet != null && materialSet.isUsedMaterial(U3DExporterLite.validate(swapFrom))) {
						out.println("    "+swapsArray+"["+U3DExporterLite.validate(swapTo)+"] = " + U3DExporterLite.validate(swapFrom) + ";");		
					}	                
					else if(U3DExporterLite.SWAP_COLORS && materialSet != null && materialSet.containsColorsOnly(swapFrom)) {
						// Colour-only fallback, taken only when SWAP_COLORS is on and the source
						// holds only colours; both sides are quoted. Swaps matching neither branch
						// add no entry, though the array is still declared.
						out.println("    "+swapsArray+"["+swapTo+"] = " + U3DExporterLite.string(swapFrom) + ";");		
					} 
				}
			} 
			
			out.print("    "+arrayName+"["+j+"] = ");
			serializeWaypoint(out, wp, swapsArray);
			out.println(";");
	    }
		return arrayName;		
    }

	/**
	 * Prints one Waypoint constructor without a trailing semicolon, in the order id, p,
	 * description, position, pivot, orientation, alpha, swap array name.
	 */
	public static void serializeWaypoint(PrintStream out,
	                                     WaypointModel wp,
                                         String swapsArray) {
                                         
      String id = wp.getID();
    					
    	out.print("new Waypoint(");

    	out.print(U3DExporterLite.string(U3DExporterLite.validate(id)));
    	out.print(',');
    	
    	// A missing p is written as 0.0, whereas a missing position, pivot, orientation or alpha
    	// is written as null.
    	if (wp.getP() != null) 
    		out.print(wp.getP().floatValue());
      	else 
    		out.print(0.0f);
      		
    	out.print(',');
    	out.print(U3DExporterLite.string(wp.getDesc()));
    	out.print(',');

      // Position
      PositionModel pos = wp.getPosition();
      if (pos != null) {
        out.print(U3DExporterLite.vector3(pos.getX(), pos.getY(), pos.getZ()));
      } else {
        out.print("null");
      }
      
      out.print(',');

      // Pivot
      PivotModel piv = wp.getPivot();
      if (piv != null) {
        out.print(U3DExporterLite.vector3(piv.getX(), piv.getY(), piv.getZ()));
      } else {
        out.print("null");
      }
      out.print(','); 

      // Orientation
      OrientationModel ori = wp.getOrientation();
      if (ori != null) {
        // Orientation is written as its theta, phi and psi angles in that order.
        out.print(U3DExporterLite.vector3(ori.getTheta(), ori.getPhi(), ori.getPsi()));
      } else {
        out.print("null");
      }
      out.print(',');
		
	   // Alpha
	   if (wp.getAlpha() != null)
	   	  out.print(wp.getAlpha().getValue());
	   else 
	   	  out.print("null");
	   	  
    	out.print(',');
    	
    	out.print(swapsArray);
    	
    	out.print(")");
	}
}
