package com.ellarel.rapidwright.examples;

import com.ellarel.rapidwright.design.Cell;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.SiteInst;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.tests.CodePerfTracker;
import com.ellarel.rapidwright.util.ByteBlock;
import unnamed.XdefWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Loads a device, prints what a few Device calls return, builds a small placed and routed design
 * on it and writes it as XDEF.
 */
public class XdefExample {

    /**
     * Runs the example.
     * @param args The output file (default example.xdef).
     * @throws IOException If the file cannot be written.
     */
    public static void main(String[] args) throws IOException {
        String fileName = args.length > 0 ? args[0] : "example.xdef";
        // The design built below names the same part, so both must use one constant.
        Device device = Device.getDevice(Device.PYNQ_Z1);
        System.out.println("Device " + device + ": " + device.getRows() + " x " + device.getColumns()
                + " tiles, " + device.getSeries() + ", package " + device.getActivePackage());
        System.out.println("SLICEL sites and compatible: "
                + Arrays.toString(device.getAllCompatibleSites(SiteTypeEnum.SLICEL)));
        System.out.println("Clock region of CLBLM_R_X4Y0: " + device.getClockRegionFromTile("CLBLM_R_X4Y0"));
        System.out.println("Site of package pin A1: " + device.getSiteFromPackagePin("A1"));
        System.out.println("Node of INT_L_X1Y1/LOGIC_OUTS0: " + device.getNode("INT_L_X1Y1/LOGIC_OUTS0"));

        Design design = buildDesign(device);
        // The tracker's name is printed before each segment time it reports.
        ByteBlock xdef = XdefWriter.writeXdef(design, new CodePerfTracker("XDEF"));
        // toByteArray copies the bytes. Files.write creates the file or truncates an existing one.
        Files.write(Paths.get(fileName), xdef.toByteArray());
        // length is a public long field, not a method.
        System.out.println("Wrote " + fileName + ": " + xdef.length + " bytes, nets " + design.getNets().size()
                + ", site instances " + design.getSiteInsts().size());
    }

    /**
     * Builds the example's design: two SLICE site instances with cells and pin mappings, a net
     * routed through two PIPs between them, and a static net.
     * @param device The device, loaded for {@link Device#PYNQ_Z1}.
     * @return The design.
     */
    public static Design buildDesign(Device device) {
        Design design = new Design("example", Device.PYNQ_Z1);
        // The site names must exist in the device loaded above.
        SiteInst src = design.createSiteInst("src", device.getSite("SLICE_X0Y1"));
        SiteInst snk = design.createSiteInst("snk", device.getSite("SLICE_X2Y1"));
        Cell lut = design.createCell("lut", "LUT1", src, "A6LUT");
        lut.addPinMapping("A1", "I0");
        lut.addPinMapping("O6", "O");
        Cell ff = design.createCell("ff", "FDRE", snk, "AFF");
        ff.addPinMapping("D", "D");
        ff.addPinMapping("Q", "Q");
        // Fixes the flip-flop's BEL placement.
        ff.setBELFixed(true);

        // One net joins the two site instances through the two PIPs below.
        Net net = design.createNet("lut_out");
        net.addPIP(device.getPIP("INT_L_X1Y1/LOGIC_OUTS0.EE2BEG0"));
        net.addPIP(device.getPIP("INT_R_X3Y1/EE2END0.IMUX0"));
        src.addSiteNet("A", net);
        snk.addSiteNet("A1", net);
        // The static net is made and routed like any other net, then attached to src.
        Net vcc = design.createNet("GLOBAL_LOGIC1");
        vcc.addPIP(device.getPIP("INT_L_X1Y1/VCC_WIRE.IMUX0"));
        src.addSiteNet("A1", vcc);

        return design;
    }
}
