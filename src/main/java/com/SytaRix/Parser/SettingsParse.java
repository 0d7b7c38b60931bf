/*
 * Reads the bundled settings XML with SAX and writes every value into the shared Constants
 * instance. startElement starts a fresh text buffer and registers fonts from attributes,
 * characters fills the buffer, and endElement stores the text under the element name and then runs
 * the element-specific rule. Those rules set flags, parse locked counts, append to the aspect and
 * color lists, set the static color strings and append (drawable id, effect code) pairs to the
 * menu lists. Some rules depend on what earlier elements set, so the element order in the XML
 * affects the result. loadSettings expects the Constants instance to exist already, as getInstance
 * arranges.
 */
package com.SytaRix.Parser;

import android.content.Context;
import android.util.Pair;

import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Model.Constants;
import com.SytaRix.Model.Font;

import java.io.InputStream;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsParse extends DefaultHandler {
    /**
     * Text of the element currently being read; replaced at each start tag, so at an end tag it
     * holds text gathered since the latest start tag, which for a leaf element is its own text.
     */
    StringBuffer currentValue = null;
    Context context;
    /**
     * isAspectIn keeps the aspect icon to one entry, and isTrashAlredyHere keeps the trash icon
     * from being added again by a repeated singlePhoto element.
     */
    boolean isAspectIn = false, isTrashAlredyHere = false;

    public SettingsParse(Context context) {
        this.context = context;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Starting a new buffer here stops text from a previous element from leaking into this
        // one.
        currentValue = new StringBuffer();
        int length = attributes.getLength();

        if (localName.equals("figures")) {
            // ignored
        } else if (localName.equals("font")) {
            String name = "";
            // A Font is added for each file attribute, using the name attribute read earlier in
            // the same loop; if file comes first, the font gets an empty name.
            for (int i = 0; i < length; i++) {
                String qname = attributes.getQName(i);
                if (qname.equals("name"))
                    name = attributes.getValue(i);
                else if (qname.equals("file")) {
                    Constants.getInstance(context).getFonts().add(new Font(name, attributes.getValue(i)));
                }
            }
        }
    }

    @Override
    public void endElement(String uristring, String localName, String qName) throws SAXException {
        // Every element, including font and settings, is also stored as raw text so that getValue
        // can read any key, even one without a rule below.
        Constants.getInstance(context).putValue(localName, currentValue.toString());

        // Unlike the other branches, this element name is matched case-sensitively. In every
        // branch the value must be exactly YES, since equals is case-sensitive.
        if (localName.equals("background")) {
            if (currentValue.toString().equals("YES")) {
                Constants.getInstance(context).formatCount++;
                // getIdentifier returns 0 when no drawable has that name, so a missing icon still
                // adds an entry, with id 0.
                Constants.formatResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_bgd", "drawable", context.getPackageName()), MagicEffect.BACKGROUND));
            }
            Constants.getInstance(context).setBackground(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("frame")) {
            if (currentValue.toString().equals("YES")) {
                Constants.getInstance(context).formatCount++;
                Constants.formatResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_frame", "drawable", context.getPackageName()), MagicEffect.FRAME));
            }
            Constants.getInstance(context).setFrame(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("stickers")) {
            if (currentValue.toString().equals("YES")) {
                Constants.getInstance(context).mainCount++;
                Constants.mainResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_sticker", "drawable", context.getPackageName()), MagicEffect.STICKERS));
            }
            Constants.getInstance(context).setStickers(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("text")) {
            if (currentValue.toString().equals("YES")) {
                Constants.getInstance(context).mainCount++;
                Constants.mainResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_text", "drawable", context.getPackageName()), MagicEffect.TEXT));
            }
            Constants.getInstance(context).setText(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("draw")) {
            // Enabling draw adds one main-menu entry and six drawing-toolbar entries (brush,
            // color, eraser, undo, redo, clear); only mainCount is raised.
            if (currentValue.toString().equals("YES")) {
                Constants.getInstance(context).mainCount++;
                Constants.mainResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_draw", "drawable", context.getPackageName()), MagicEffect.DRAW));
                Constants.drawResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_draw", "drawable", context.getPackageName()), MagicEffect.BRUSH));
                Constants.drawResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_pick_color", "drawable", context.getPackageName()), MagicEffect.DRAW_COLOR));
                Constants.drawResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_eraser", "drawable", context.getPackageName()), MagicEffect.ERASE));
                Constants.drawResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_undo_button_disabled", "drawable", context.getPackageName()), MagicEffect.UNDO));
                Constants.drawResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_redo_button_disabled", "drawable", context.getPackageName()), MagicEffect.REDO));
                Constants.drawResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()), MagicEffect.CLEAR));
            }
            Constants.getInstance(context).setDraw(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("singlePhoto")) {
            try {
                Constants.getInstance(context).setSinglePhoto(currentValue.toString().equals("YES"));
                if (!currentValue.toString().equals("YES")) {
                    Constants.photoResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_add", "drawable", context.getPackageName()), MagicEffect.ADD));
                    Constants.getInstance(context).photoCount++;
                    if (!isTrashAlredyHere) {
                        Constants.photoResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()), MagicEffect.TRASH));
                        Constants.stickersResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()), MagicEffect.TRASH));
                        Constants.getInstance(context).photoCount++;
                        isTrashAlredyHere = true;
                    }
                }
                // FILTER and the sticker ADD and EDIT entries are added whatever the value is.
                Constants.photoResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_filter", "drawable", context.getPackageName()), MagicEffect.FILTER));
                Constants.getInstance(context).photoCount++;
                Constants.stickersResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_add", "drawable", context.getPackageName()), MagicEffect.ADD));
                Constants.stickersResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_edit", "drawable", context.getPackageName()), MagicEffect.EDIT));
                if (!isTrashAlredyHere) {
                    Constants.stickersResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()), MagicEffect.TRASH));
                    isTrashAlredyHere = true;
                }
            } catch (NumberFormatException e) {
                Constants.getInstance(context).setSinglePhoto(true);
            }
        } else if (localName.equalsIgnoreCase("flip")) {
            if (currentValue.toString().equals("YES")) {
                // Adds two photo entries, so photoCount rises by 2; stickers get the same pair of
                // flip entries.
                Constants.getInstance(context).photoCount += 2;
                Constants.photoResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_flip_y", "drawable", context.getPackageName()), MagicEffect.FLIPX));
                Constants.photoResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_flip_x", "drawable", context.getPackageName()), MagicEffect.FLIPY));
                Constants.stickersResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_flip_y", "drawable", context.getPackageName()), MagicEffect.FLIPX));
                Constants.stickersResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_flip_x", "drawable", context.getPackageName()), MagicEffect.FLIPY));
            }
            Constants.getInstance(context).setFlip(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("duplicate")) {
            if (currentValue.toString().equals("YES")) {
                // Reads the singlePhoto flag as set so far, so if duplicate comes before
                // singlePhoto in the XML, the flag is still false and the photo entry is added.
                if (!Constants.getInstance(context).isSinglePhoto()) {
                    Constants.getInstance(context).photoCount++;
                    Constants.photoResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_duplicate", "drawable", context.getPackageName()), MagicEffect.DUPLICATE));
                }
                Constants.stickersResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_duplicate", "drawable", context.getPackageName()), MagicEffect.DUPLICATE));
            }
            Constants.getInstance(context).setDuplicate(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("backgroundEraser")) {
            // The backgroundEraser value is stored through setRunning.
            Constants.getInstance(context).setRunning(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("lockedFrames")) {
            try {
                // Integer.parseInt does not trim, so text such as " 3 " or an empty element falls
                // back to 1, the same as non-numeric text.
                Constants.getInstance(context).setLockedFrames(Integer.parseInt(currentValue.toString()));
            } catch (NumberFormatException e) {
                Constants.getInstance(context).setLockedFrames(1);
            }
        } else if (localName.equalsIgnoreCase("lockedFramesResizable")) {
            try {
                Constants.getInstance(context).setLockedFramesResizable(Integer.parseInt(currentValue.toString()));
            } catch (NumberFormatException e) {
                Constants.getInstance(context).setLockedFramesResizable(1);
            }
        } else if (localName.equalsIgnoreCase("lockedPaterns")) {
            try {
                Constants.getInstance(context).setLockedPatterns(Integer.parseInt(currentValue.toString()));
            } catch (NumberFormatException e) {
                Constants.getInstance(context).setLockedPatterns(1);
            }
        } else if (localName.equalsIgnoreCase("lockedStickers")) {
            try {
                Constants.getInstance(context).setLockedStickers(Integer.parseInt(currentValue.toString()));
            } catch (NumberFormatException e) {
                Constants.getInstance(context).setLockedStickers(1);
            }
        } else if (localName.equalsIgnoreCase("dailyUnlock")) {
            try {
                Constants.getInstance(context).setDialyUnlock(Integer.parseInt(currentValue.toString()));
            } catch (NumberFormatException e) {
                Constants.getInstance(context).setDialyUnlock(1);
            }
        } else if (localName.equalsIgnoreCase("selectedFontColor")) {
            Constants.getInstance(context).setSelectedFontColor(currentValue.toString());
        } else if (localName.equalsIgnoreCase("aspect")) {
            // Every aspect is kept, and the aspect icon is added once, when the second aspect
            // arrives: with three aspects, the second adds the icon and raises formatCount, and
            // the third adds nothing.
            Constants.getInstance(context).getAspects().add(currentValue.toString());
            if (!isAspectIn) {
                if (Constants.getInstance(context).getAspects().size() >= 2) {
                    Constants.formatResIDs.add(new Pair<>(context.getResources().getIdentifier("icon_aspect_1_1", "drawable", context.getPackageName()), MagicEffect.ASPECT));
                    isAspectIn = true;
                    Constants.getInstance(context).formatCount++;
                }
            }
        } else if (localName.equalsIgnoreCase("color")) {
            Constants.getInstance(context).getColors().add(currentValue.toString());
        } else if (localName.equalsIgnoreCase("settings")) {
            // The settings end tag marks the parse as successful.
            Constants.parseSuccess = true;
        } else if (localName.equalsIgnoreCase("fontSelectionSelectedBackgroundColor")) {
            // These color strings are static, so they keep the text of the last matching element,
            // and they keep old values across resetSettings.
            Constants.fontSelectionSelectedBackgroundColor = currentValue.toString();
        } else if (localName.equalsIgnoreCase("fontSelectionSelectedColor")) {
            Constants.fontSelectionSelectedColor = currentValue.toString();
        } else if (localName.equalsIgnoreCase("fontSelectionNotSelectedColor")) {
            Constants.fontSelectionNotSelectedColor = currentValue.toString();
        } else if (localName.equalsIgnoreCase("defaultBackgroundColor")) {
            Constants.defaultBackgroundColor = currentValue.toString();
        } else if (localName.equalsIgnoreCase("defaultDrawingColor")) {
            Constants.defaultDrawingColor = currentValue.toString();
        } else if (localName.equalsIgnoreCase("defaultFontColor")) {
            Constants.defaultFontColor = currentValue.toString();
        } else if (localName.equalsIgnoreCase("defaultFontStrokeColor")) {
            Constants.defaultFontStrokeColor = currentValue.toString();
        } else if (localName.equalsIgnoreCase("pipLivePreviewEffectsBgd")) {
            Constants.pipLivePreviewEffectsBgd = currentValue.toString();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several pieces, so they are appended rather than
        // assigned.
        currentValue.append(ch, start, length);
    }

    public void loadSettings() throws Exception {
        // getParser returns a SAX1 Parser; ParserAdapter wraps it so that this handler receives
        // SAX2 callbacks with local names. Any parser or I/O exception is thrown to the caller.
        SAXParserFactory saxPF = SAXParserFactory.newInstance();
        SAXParser saxP = saxPF.newSAXParser();
        Parser xmlR = saxP.getParser();
        ParserAdapter pa = new ParserAdapter(xmlR);
        pa.setContentHandler(this);

        // The asset stream is closed by try-with-resources, even when parsing throws. The encoding
        // is set to UTF-8 rather than detected.
        try (InputStream in = context.getResources().getAssets().open("photoStudioSettings.xml")) {
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            pa.parse(source);
        }
    }
}
