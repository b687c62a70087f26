package com.brivorio.formats.pdf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Calls an Apple Automator scripted workflow with specified parameters
 *
 */
public class AutomatorWorkflow {
    private byte[] workflowBytes;

    /**
     * Reads workflow XML into a byte array
     */
    public AutomatorWorkflow(File xmlWorkflow) throws FileNotFoundException, IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(xmlWorkflow));
        // The length is cast to int, so the whole workflow must fit in one array.
        workflowBytes = new byte[(int) xmlWorkflow.length()];
        in.readFully(workflowBytes);
        in.close();
    }

    /**
     * Using String doubleArray[N][2], each doubleArray[i][0] is a text in the XML that needs to be replaced
     * with doubleArray[i][1]
     *
     * @return Process handle - can get using waitfor()
     * @throws Exception if a parameter is not found in the XML
     */
    public Process execute(String[][] par) throws Exception {
        // Decoded with the platform charset. Only the first occurrence of each key is replaced.
        // Keys are applied in order, so a later key can match text inserted by an earlier value.
        StringBuffer xml = new StringBuffer(new String(workflowBytes));
        for (int i = 0; i < par.length; i++) {
            String key = par[i][0];
            String value = par[i][1];
            int index = xml.indexOf(key);
            if (index == -1)
                throw new Exception("Parameter " + key + " not found");
            xml.replace(index, index + key.length(), value);
        }

        // Fixed name in the working directory, overwritten on every call.
        File workflowFile = new File("temp.wflow");
        FileOutputStream out = new FileOutputStream(workflowFile);
        out.write(xml.toString().getBytes());
        out.close();

        String[] command = {"open", "-b", "com.apple.Automator_Launcher", "temp.wflow"};
        Process process = Runtime.getRuntime().exec(command);

        return process;
    }
}
