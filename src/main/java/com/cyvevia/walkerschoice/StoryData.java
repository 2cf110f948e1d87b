/*
 * Loads the story from a raw XML resource into an ordered list of sections, each with its stat
 * changes, paragraphs and choices. parseXml walks the document once with a pull parser: a start
 * tag outside a section opens a new section named after the tag, tags inside it add images and
 * choices, and end tags add paragraphs, append inline text and set each paragraph's announcement
 * flags. Other classes read the result through the shared instance by position, index or name.
 */
package com.cyvevia.walkerschoice;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StoryData {

    /**
     * Single shared instance; each parse replaces the sections of the one before.
     */
    private static StoryData theStoryData = new StoryData();
    private XmlPullParserFactory xmlFactoryObject;
    private XmlPullParser xmlParser;
    /**
     * Kept in document order, so the last element is the final section.
     */
    private ArrayList<StorySection> sections = new ArrayList<StorySection>();

    private StoryData() {
    }

    public static StoryData getInstance() {
        return theStoryData;
    }

    public ArrayList<StorySection> getSections() {
        return sections;
    }

    /**
     * Linear search returning the first section with that name, or -1 when none matches.
     */
    public int getSectionIndex(String name) {
        for (int i=0; i < sections.size(); i++) {
            if (sections.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Names come out in the same order as the sections list.
     */
    public String[] getSectionNames() {
        String[] names = new String[sections.size()];
        for (int i=0; i < names.length; i++) {
            names[i] = sections.get(i).name;
        }
        return names;
    }

    /**
     * Stat fields stay 0 when the section tag lacks the matching attribute.
     */
    public class StorySection {
        String name;
        String image;
        int manaDown = 0;
        int manaUp = 0;
        int lifeDown = 0;
        int lifeUp = 0;
        int moraleUp = 0;
        int moraleDown = 0;
        int goldUp = 0;
        ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
        ArrayList<StoryChoice> choices = new ArrayList<StoryChoice>();

        /**
         * True as soon as any choice needs mana; false when there are no choices.
         */
        public boolean hasManaChoice() {
            for(StoryChoice c : choices) {
                if (c.requiresMana > 0) {
                    return true;
                }
            }
            return  false;
        }

    }

    /**
     * The say flags are set by child tags that close after the paragraph, and tell the audio side
     * which stat changes to announce after it.
     */
    public class Paragraph {
        String content;
        boolean sayMorale = false;
        boolean sayGold = false;
        boolean sayLife = false;
        String audioFile = null;
    }

    /**
     * name and text are null when the choice tag lacks those attributes.
     */
    public class StoryChoice {
        String name;
        String text;
        int requiresMana = 0;

        public StoryChoice(String n, String t) {
            name = n;
            text = t;
        }
    }

    /**
     * Clears earlier sections first so repeated parses do not pile up. Any exception is logged and
     * stops parsing, leaving the sections read so far; try-with-resources closes the stream either
     * way.
     */
    public void parseXml(Context con, int xmlId) {

        sections.clear();
        try (InputStream inputStream = con.getResources().openRawResource(xmlId)) {
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlParser = xmlFactoryObject.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            xmlParser.setInput( inputStream, null );

            int event = xmlParser.getEventType();
            // While false, the next unrecognised start tag opens a section, e.g. <cave manaUp="2">
            // becomes section "cave" with manaUp 2.
            boolean inSection = false;
            // Every text event, including whitespace between tags, overwrites this, so end tags
            // see only the latest text.
            String currentTextValue = "";
            StorySection currentStorySection = null;
            Paragraph currentParagraph = null;

            while (event != XmlPullParser.END_DOCUMENT)
            {
                // Null for text events; only the tag cases read it.
                String name = xmlParser.getName();

                switch (event){
                    case XmlPullParser.START_TAG:

                        if (name.equals("sections")) {
                            inSection = false;
                        }
                        else if (name.equals("richtext")) {

                            // Assume that this tag is used for the first paragraph in a story section.
                            currentParagraph = new Paragraph();
                            currentParagraph.content = "";
                            // Relies on a section already being open.
                            currentStorySection.paragraphs.add(currentParagraph);
                        }
                        else if (!inSection) {
                            currentStorySection = new StorySection();
                            sections.add(currentStorySection);
                            currentStorySection.name = name;

                            // Note values of attributes, if present, on the section tag
                            String attr = xmlParser.getAttributeValue(null, "manaDown");
                            // A non-numeric value makes parseInt throw, which the outer catch
                            // turns into the end of the whole parse.
                            if (attr != null) {
                                currentStorySection.manaDown = Integer.parseInt(attr);
                            }
                            attr = xmlParser.getAttributeValue(null, "manaUp");
                            if (attr != null) {
                                currentStorySection.manaUp = Integer.parseInt(attr);
                            }
                            attr = xmlParser.getAttributeValue(null, "lifeDown");
                            if (attr != null) {
                                currentStorySection.lifeDown = Integer.parseInt(attr);
                            }
                            attr = xmlParser.getAttributeValue(null, "lifeUp");
                            if (attr != null) {
                                currentStorySection.lifeUp = Integer.parseInt(attr);
                            }

                            attr = xmlParser.getAttributeValue(null, "moraleUp");
                            if (attr != null) {
                                currentStorySection.moraleUp = Integer.parseInt(attr);
                            }
                            attr = xmlParser.getAttributeValue(null, "moraleDown");
                            if (attr != null) {
                                currentStorySection.moraleDown = Integer.parseInt(attr);
                            }
                            attr = xmlParser.getAttributeValue(null, "goldUp");
                            if (attr != null) {
                                currentStorySection.goldUp = Integer.parseInt(attr);
                            }

                            inSection = true;
                        }
                        // Attributes are only readable at the start tag
                        else if (name.equals("image")) {

                            currentStorySection.image = xmlParser.getAttributeValue(null, "source");
                        }
                        else if (name.equals("choice")) {
                            // Unlike section attributes, a bad manaReq is only logged and leaves
                            // the requirement at 0.
                            String valueName = xmlParser.getAttributeValue(null, "name");
                            String valueText = xmlParser.getAttributeValue(null, "text");
                            StoryChoice choice = new StoryChoice(valueName, valueText);
                            String attr = xmlParser.getAttributeValue(null, "manaReq");
                            if (attr != null) {
                                try {
                                    choice.requiresMana = Integer.parseInt(attr);
                                }
                                catch (NumberFormatException ex) {
                                    Log.d("StoryData", "Bad manaReq parameter");
                                }
                            }
                            currentStorySection.choices.add(choice);
                        }

                        break;
                    case XmlPullParser.TEXT:

                        currentTextValue = xmlParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // End tags before the first section are ignored.
                        if (currentStorySection != null) {

                            if (name.equals("p")) {
                                // Assume that this tag is used for second and later paragraphs.
                                currentParagraph = new Paragraph();
                                // Each closing p tag adds a new paragraph holding the latest text.
                                currentParagraph.content = currentTextValue;
                                currentStorySection.paragraphs.add(currentParagraph);
                            }
                            else if (name.equals("italic") || name.equals("bold") || name.equals("run")) {
                                // Inline text is joined with a leading space, so a run "The cave"
                                // after a richtext opening gives " The cave".
                                currentParagraph.content = currentParagraph.content + " " + currentTextValue;
                            }

                            else if (name.equals("morale")) {
                                // Flags always apply to the most recently added paragraph.
                                currentParagraph.sayMorale  = true;
                            }
                            else if (name.equals("gold")) {
                                currentParagraph.sayGold  = true;
                            }
                            else if (name.equals("death") || name.equals("life")) {
                                currentParagraph.sayLife  = true;
                            }
                            else if (name.equals(currentStorySection.name)) {
                                // Closing the section's own tag lets the next start tag open a new
                                // section.
                                inSection = false;
                            }
                        }

                        break;
                }

                event = xmlParser.next();
            }
        }
        catch (Exception ex) {
            Log.d("StoryData", "Parsing error: " + ex.getMessage());
        }

    }
}
