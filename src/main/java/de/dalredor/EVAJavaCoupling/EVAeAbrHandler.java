/*
 * Runs as one thread per incoming print connection: it turns the job received on the socket into a
 * PDF/A file, stamps the patient's insurance details onto every page, moves the files into a
 * per-job directory and then opens a dialog in the MUMPS backend for that job. run drives the
 * sequence: PDF creation through GhostscriptHelper, then insertInsurantMetadata, then the file
 * moves, then the dialog command. insertInsurantMetadata reads the patient number and namespace
 * letter from the print job title and queries the patient data. It writes the overlay and PDF/A-1B
 * identification to a "meta_" copy and moves that copy over the original. When no dialog result
 * arrives or it starts with "1", the job directory is deleted outside debug mode, and the socket
 * is closed in the finally block.
 */
package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.util.Matrix;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;

public class EVAeAbrHandler extends Thread
{
    /**
     * Ghostscript switches handed to GhostscriptHelper.psToXXX: the pdfwrite device emitting
     * PDF/A-1 with all colour converted to RGB, matching the PDF/A-1B identification written later
     * in insertInsurantMetadata.
     */
    static final List<String> GS_ARGUMENTS_PDFA = Arrays.asList("-sDEVICE=pdfwrite", "-dPDFA=1", "-dPDFACompatibilityPolicy=1", "-sColorConversionStrategy=RGB", "-sProcessColorModel=DeviceRGB");

    /**
     * The connection the print job arrives on; run closes it at the end whatever the outcome.
     */
    private final Socket socket;
    /**
     * Appended after "@" to the encoded user name in the dialog call.
     */
    private final String hostIP;
    /**
     * Suffix of fileID, so two jobs started in the same second still get distinct file and
     * directory names.
     */
    private final int jobNum;
    private final EVAJavaCoupling ejc;

    public EVAeAbrHandler(Socket socket, String hostIP, int jobNum, EVAJavaCoupling ejc)
    {
        this.socket = socket;
        this.hostIP = hostIP;
        this.jobNum = jobNum;
        this.ejc = ejc;
    }

    @Override
    public void run()
    {
        // A new SimpleDateFormat per run, because that class is not thread-safe and each handler
        // is its own thread; job 7 yields a fileID of the form yyyy_MM_dd_HHmmss_7.
        DateFormat dfmt = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        String fileID = dfmt.format(new Date()) + "_" + jobNum;
        String tmpDir = ejc.getTempDir();
        final String psFileName = fileID + ".ps";
        final String pdfFileName = fileID + ".pdf";
        String dialogResult = null;
        File psFile = new File(tmpDir + "/" + psFileName);
        File pdfFile = new File(tmpDir + "/" + pdfFileName);
        // Not created here; moveFileToDirectory with createDestDir true creates it on the first
        // move.
        File eAbrDir = new File(ejc.getEAbrDir() + "/" + fileID);

        try
        {
            // A null title means PDF creation was aborted; the early return leaves dialogResult
            // null, so the finally block still runs its cleanup.
            String title = GhostscriptHelper.psToXXX(socket, psFile, pdfFile, GS_ARGUMENTS_PDFA, true, ejc);

            if (title == null)
            {
                EVAJavaCoupling.getLogger().log(Level.WARNING, "Abbruch bei der PDF-Erzeugung");
                return;
            }

            // Must run before the move, because it rewrites the PDF at its temp-directory path.
            insertInsurantMetadata(pdfFile.toPath(), title);

            // The user name is read from the PostScript file before that file is moved. Base64
            // output contains no quotation marks, so it can be placed inside the MUMPS string
            // literal below without escaping.
            String encodedPSFileUsername = new String(Base64.getEncoder().encode(EVAFaxHandler.getUserFromPSFile(psFile).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            EVAJavaCoupling.getLogger().log(Level.FINE, "Verschiebe " + pdfFile.getAbsolutePath() + " nach " + eAbrDir.getAbsolutePath());
            FileUtils.moveFileToDirectory(pdfFile, eAbrDir, true);

            // Outside debug mode the PostScript file leaves the temp directory; in debug mode only
            // a copy goes to eAbrDir and the original stays behind.
            if (!this.ejc.isDebugMode())
            {
                EVAJavaCoupling.getLogger().log(Level.FINE, "Verschiebe " + psFile.getAbsolutePath() + " nach " + eAbrDir.getAbsolutePath());
                FileUtils.moveFileToDirectory(psFile, eAbrDir, true);
            }
            else
            {
                EVAJavaCoupling.getLogger().log(Level.FINE, "Kopiere " + psFile.getAbsolutePath() + " nach " + eAbrDir.getAbsolutePath());
                FileUtils.copyFileToDirectory(psFile, eAbrDir, true);
            }

            // Passes "<base64 user>@<host>", the fileID naming the job directory, and the title
            // with its quotation marks escaped for MUMPS.
            dialogResult = this.ejc.getSingleWrapper().execCommand("EVA", "W $$EABRDLG^KVCONNEP(\"" + encodedPSFileUsername + "@" + this.hostIP + "\",\"" + fileID + "\",\"" + MumpsHelper.escapeQuotationMarks(title) + "\")", 5000);

            // a result starting with "1" signals failure of the dialog
            if (dialogResult.startsWith("1"))
                EVAJavaCoupling.getLogger().log(Level.WARNING, dialogResult);
            else
                EVAJavaCoupling.getLogger().log(Level.INFO, dialogResult);
        }
        catch (MumpsExecuteException | IOException e)
        {
            // Logged only; dialogResult stays null, so the finally block treats the job as failed.
            EVAJavaCoupling.getLogger().log(Level.WARNING, e.getMessage(), e);
        }
        finally
        {
            // Cleanup fires when no dialog result was obtained (early return or exception) or when
            // it signals failure with a leading "1". Debug mode always keeps the directory.
            if ((dialogResult == null || dialogResult.startsWith("1")) && !this.ejc.isDebugMode())
            {
                EVAJavaCoupling.getLogger().log(Level.INFO, "Das Verzeichnis " + eAbrDir.getAbsolutePath() + " wird gelöscht");

                if (!FileUtils.deleteQuietly(eAbrDir))
                    EVAJavaCoupling.getLogger().log(Level.INFO, "Das Verzeichnis " + eAbrDir.getAbsolutePath() + " konnte nicht gelöscht werden");
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Reads the patient number and namespace from the print job name, queries the patient's name,
     * address and insurance data, and writes them as a text overlay on every page together with
     * PDF/A-1B XMP metadata. The result replaces the PDF at pathSource. Each failure it catches is
     * logged and returns early, leaving the original file as it was.
     */
    private void insertInsurantMetadata(final Path pathSource, final String printjobName)
    {
        // For the title "BR_T_000123_456789_001", group 1 is "T" and group 2 is "000123".
        Matcher brMatcher = brPattern.matcher(printjobName);

        if (!brMatcher.matches())
        {
            EVAJavaCoupling.getLogger().log(Level.WARNING, "Name des Druckauftrags des eArztbriefs konnte nicht verarbeitet werden: " + printjobName);
            return;
        }

        String uci;

        // map the letter from the print job name to the target namespace
        switch (brMatcher.group(1))
        {
            case "T":
                uci = "HOT";
                break;
            case "V":
                uci = "DEV";
                break;
            // Any other letter is prefixed with "EV", so "A" becomes "EVA".
            default:
                uci = "EV" + brMatcher.group(1);
                break;
        }

        String firstName;
        String lastName;
        String birthDate;
        String streetHouseNumber;
        String postalCodeCity;
        String gender;
        String insuranceType;
        String insuranceID;
        boolean otherCostBearer;
        String insurantID;
        String textPositionX;
        String textPositionY;
        String textRotation;

        try
        {
            // Only the exact value "1" skips the overlay, and then the XMP metadata and output
            // intent are not written either.
            String disablePatientInformation = this.ejc.getSingleWrapper().execCommand(uci, "W $G(^PRM(\"KVCONNECT\",\"EABR\",\"patient info overlay\",\"disable\"))", 10_000);

            if (disablePatientInformation.equals("1"))
                return;

            // Strips leading zeros, so "000123" becomes 123 in the MUMPS calls below.
            String patientID = brMatcher.group(2).replaceAll("^0+", "");
            firstName = MumpsHelper.stringEVA2Java(this.ejc.getSingleWrapper().execCommand(uci, "W $$GetFirstName^INFOPATI(" + patientID + ")", 10_000));
            lastName = MumpsHelper.stringEVA2Java(this.ejc.getSingleWrapper().execCommand(uci, "W $$GetLastName^INFOPATI(" + patientID + ")", 10_000));
            birthDate = this.ejc.getSingleWrapper().execCommand(uci, "W $$GetBirthDate^INFOPATI(" + patientID + ")", 10_000);
            streetHouseNumber = MumpsHelper.stringEVA2Java(this.ejc.getSingleWrapper().execCommand(uci, "W $$GetStreetHouseNumber^INFOPATI(" + patientID + ")", 10_000));
            postalCodeCity = MumpsHelper.stringEVA2Java(this.ejc.getSingleWrapper().execCommand(uci, "W $$GetPostcodeCity^INFOPATI(" + patientID + ")", 10_000));

            // Takes the first "$&"-piece of the patient's node with subscript patientID.1, then
            // its first space-separated word; only the first letter of this is used below.
            String status = this.ejc.getSingleWrapper().execCommand(uci, "W $P($P($G(^SD(" + patientID + ".1)),\"$&\"),\" \")", 10_000);
            gender = this.ejc.getSingleWrapper().execCommand(uci, "W $$GetGender^INFOPATI(" + patientID + ")", 10_000);

            // StringUtils.substring returns "" for an empty status, so an empty status falls to
            // the default and gives an empty insurance type.
            switch (StringUtils.substring(status, 0, 1))
            {
                case "M":
                    insuranceType = "Mitglied";
                    break;
                case "F":
                    insuranceType = "Familienangehörige";
                    break;
                case "R":
                    insuranceType = "Rentner";
                    break;
                default:
                    insuranceType = "";
                    break;
            }

            // the values are written separated by $C(31) (unit separator)
            String[] splitted = this.ejc.getSingleWrapper().execCommand(uci, "N PNR,PKKN,PKTK,PKVK,PVNR S PNR=" + patientID + " S PKKN=$G(^SD(PNR+.13)),PKTK=\"\" S:PKKN'=\"\" PKTK=$E($P($G(^KK(PKKN_\"F\")),\"$&\",4),1,9) S PKVK=$G(^SD(PNR+.4)) S PVNR=$G(^SD(PNR+.131)) S:PKVK'?4N&($P($G(^SD(PNR+.132)),\"$&\",2)'=\"\") PVNR=$E($P($G(^SD(PNR+.132)),\"$&\",2),1,12) W PKTK,$C(31),PKVK?4N,$C(31),PVNR,$C(31),$G(^PRM(\"KVCONNECT\",\"EABR\",\"patient info overlay\",\"x\")),$C(31),$G(^PRM(\"KVCONNECT\",\"EABR\",\"patient info overlay\",\"y\")),$C(31),$G(^PRM(\"KVCONNECT\",\"EABR\",\"patient info overlay\",\"rotation\"))", 10_000).split("\u001f", 6);
            insuranceID = splitted[0];
            otherCostBearer = splitted[1].equals("1");
            insurantID = splitted[2];
            textPositionX = splitted[3];
            textPositionY = splitted[4];
            textRotation = splitted[5];
        }
        catch (MumpsExecuteException ex)
        {
            EVAJavaCoupling.getLogger().log(Level.WARNING, "Versicherteninformationen konnten nicht abgerufen werden", ex);
            return;
        }

        // Written next to the source so the final move stays within one directory; "x.pdf" gets
        // the target "meta_x.pdf".
        Path pathTarget = pathSource.getParent().resolve("meta_" + pathSource.getFileName());

        try (PDDocument document = Loader.loadPDF(pathSource.toFile()))
        {
            for (PDPage page : document.getPages())
            {
                // APPEND keeps the existing page content. The final true resets the graphics state
                // first, so transformations left by Ghostscript do not shift or scale the overlay.
                try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true))
                {
                    contentStream.beginText();

                    Matrix matrixInsurant;
                    Matrix matrixText;

                    // Empty x, y or rotation settings fall back to built-in positions. The details
                    // line starts 53 units after the label along the reading direction. Rotation
                    // "90" gives text running downward, with the label at (570,635) and the
                    // details at (570,582). Rotation "270" gives text running upward, with the
                    // label at (25,190) and the details at (25,243). Any other value gives
                    // horizontal text, with the label at (80,30) and the details at (133,30).
                    switch (textRotation)
                    {
                        case "90":
                            if (textPositionX.equals(""))
                                textPositionX = "570";

                            if (textPositionY.equals(""))
                                textPositionY = "635";

                            matrixInsurant = new Matrix(0, -1, 1, 0, Integer.parseInt(textPositionX), Integer.parseInt(textPositionY));
                            matrixText = matrixInsurant.clone();
                            // Matrix element (2,1) is the y translation and (2,0) the x
                            // translation, so only the start point moves while the rotation stays.
                            matrixText.setValue(2, 1, matrixInsurant.getTranslateY() - 53);
                            break;
                        case "270":
                            if (textPositionX.equals(""))
                                textPositionX = "25";

                            if (textPositionY.equals(""))
                                textPositionY = "190";

                            matrixInsurant = new Matrix(0, 1, -1, 0, Integer.parseInt(textPositionX), Integer.parseInt(textPositionY));
                            matrixText = matrixInsurant.clone();
                            matrixText.setValue(2, 1, matrixInsurant.getTranslateY() + 53);
                            break;
                        default:
                            if (textPositionX.equals(""))
                                textPositionX = "80";

                            if (textPositionY.equals(""))
                                textPositionY = "30";

                            matrixInsurant = new Matrix(1, 0, 0, 1, Integer.parseInt(textPositionX), Integer.parseInt(textPositionY));
                            matrixText = matrixInsurant.clone();
                            matrixText.setValue(2, 0, matrixInsurant.getTranslateX() + 53);
                            break;
                    }

                    contentStream.setTextMatrix(matrixInsurant);
                    contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN), 9);
                    // newLine moves down 10 units in text space, so the second details line sits
                    // under the first in whatever orientation the matrix set.
                    contentStream.setLeading(10f);
                    // Only gender "W" gives the female label; any other value, including an empty
                    // one, gives the male form.
                    contentStream.showText(gender.equals("W") ? "Versicherte:" : "Versicherter:");
                    contentStream.setTextMatrix(matrixText);
                    contentStream.showText("Name: " + lastName + ", " + firstName + " (*" + birthDate + ") – Anschrift: " + streetHouseNumber + ", " + postalCodeCity);
                    contentStream.newLine();
                    contentStream.showText("Versichertenart: " + insuranceType + " – Kostenträgerkennung: " + insuranceID + " – " + (otherCostBearer ? "Versichertennnummer: " : "Versicherten-ID: ") + insurantID);
                    contentStream.endText();
                }
            }

            // Replaces the catalog metadata with a fresh packet that carries the file name as
            // title and declares PDF/A part 1, conformance B.
            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
            dc.setTitle(pathSource.getFileName().toString());
            PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
            id.setPart(1);
            id.setConformance("B");
            XmpSerializer serializer = new XmpSerializer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            serializer.serialize(xmp, baos, true);
            PDMetadata metadata = new PDMetadata(document);
            metadata.importXMPMetadata(baos.toByteArray());
            document.getDocumentCatalog().setMetadata(metadata);

            // Resolved against the process working directory; when the file is absent, the PDF is
            // saved without an output intent.
            Path pathColorProfile = Paths.get("AdobeRGB1998.icc");

            if (Files.exists(pathColorProfile))
            {
                InputStream colorProfile = Files.newInputStream(pathColorProfile);
                PDOutputIntent intent = new PDOutputIntent(document, colorProfile);
                intent.setInfo("AdobeRGB1998");
                intent.setOutputCondition("AdobeRGB1998");
                intent.setOutputConditionIdentifier("AdobeRGB1998");
                intent.setRegistryName("https://www.adobe.com");
                document.getDocumentCatalog().addOutputIntent(intent);
            }

            // Saved to the separate target, so the source is never overwritten while it is still
            // open in the loaded document.
            document.save(pathTarget.toFile());
        }
        catch (IOException | BadFieldValueException | TransformerException ex)
        {
            EVAJavaCoupling.getLogger().log(Level.WARNING, "Versicherteninformationen konnten nicht auf die eArztbrief-PDF geschrieben werden", ex);

            try
            {
                // Removes a partly written target; if that fails, the file is deleted on JVM exit.
                Files.deleteIfExists(pathTarget);
            }
            catch (IOException ex2)
            {
                EVAJavaCoupling.getLogger().log(Level.FINE, "Kaputte eArztbrief-PDF konnte nicht gelöscht werden: " + pathTarget.toAbsolutePath(), ex2);
                pathTarget.toFile().deleteOnExit();
            }

            // Skips the move, so the unmodified PDF remains at pathSource.
            return;
        }

        try
        {
            // REPLACE_EXISTING is needed because pathSource still holds the original PDF.
            Files.move(pathTarget, pathSource, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException ex)
        {
            EVAJavaCoupling.getLogger().log(Level.WARNING, "Originale eArztbrief-PDF konnte nicht durch die mit Metadaten befüllte ersetzt werden", ex);

            try
            {
                Files.deleteIfExists(pathTarget);
            }
            catch (IOException ex2)
            {
                EVAJavaCoupling.getLogger().log(Level.FINE, "Mit Metadaten befüllte eArztbrief-PDF konnte nicht gelöscht werden: " + pathTarget.toAbsolutePath(), ex2);
                pathTarget.toFile().deleteOnExit();
            }
        }
    }

    /**
     * Requires "BR_", one capital letter, at least six digits, exactly six digits and exactly
     * three digits, joined by underscores. The leading and trailing ".*" allow any text around it,
     * and only groups 1 and 2 are read.
     */
    private static final Pattern brPattern = Pattern.compile(".*BR_([A-Z])_(\\d{6,})_(\\d{6})_(\\d{3})(_)?((\\d+))?.*");
}
