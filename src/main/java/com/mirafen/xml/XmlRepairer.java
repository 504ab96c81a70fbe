/*
 * Balances HTML-like markup. It scans '<' and '>' positions into a tree of Node2 elements and
 * collects the elements left open. For each open element, the text of its closed parent is
 * rewritten so that "<br>" and "<BR>" become "<br />". The rewritten text is parsed again and
 * returned only if no element is still open. parseTag is the recursive core: it reads one tag and
 * recurses into children until the element or an ancestor closes.
 */
package com.mirafen.xml;

import com.mirafen.core.CellContext;
import com.mirafen.core.TokenScanner;

import java.util.ArrayList;

public class XmlRepairer
{

    /**
     * Returns null when open elements remain after one rewrite pass. An end tag that matches no
     * open element makes parseTag throw out of this method.
     */
    public String repair(String content) {

        TokenScanner scanner = new TokenScanner(new CellContext());

        scanner.setText(content);
        
        Node2 xmlNode = new Node2();
        int pos = 0;
        // Each parseTag call returns the position of the '>' it stopped at, and that position
        // becomes the next start.
        final int scanLength = scanner.limit;
        while (pos < scanLength - 1)
        {
            pos = parseTag(scanner, pos, xmlNode, null);
        }
        
        ArrayList<Node2> nodes = new ArrayList<Node2>();
        // Pre-order walk, so each parent is listed before its children.
        collectUnclosed(xmlNode, nodes);
        
        int unClosed = nodes.size();
        scanner.pos = 0;
        
        // The tree's positions refer to the text as first parsed, which this scanner now holds for
        // rewriting.
        final TokenScanner repaired = new TokenScanner(new CellContext());
        repaired.setText(scanner.toString());
        if (unClosed > 0) {
            replaceBreakTags(repaired, nodes);
        }
        
        String output = repaired.toString();

        final int repairedLength = repaired.limit;
        // Parses the rewritten text from scratch to check it. This parse can throw on an unmatched
        // end tag too.
        xmlNode = new Node2();
        pos = 0;
        while (pos < repairedLength - 1)
        {
            pos = parseTag(repaired, pos, xmlNode, null);
        }
        
        nodes = new ArrayList<Node2>();
        collectUnclosed(xmlNode, nodes);
        
        if (nodes.size() == 0) {
            return output;
        }
        
        return null;
    }

    /**
     * Goes from the last open element back to the first and rewrites the text of each one's closed
     * parent. Parents that are unclosed, are the root, or are covered by another rewrite are left
     * alone.
     */
    private void replaceBreakTags(final TokenScanner scanner, ArrayList<Node2> nodes)
    {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Node2 elem = nodes.get(i).parent;
            
            if (elem != null && elem.start != -1 && elem.end2 != -1 && !isRewrittenElsewhere(nodes, i)) {
                StringBuilder sb = new StringBuilder();
                // elem.start is one past the parent's '<', so this keeps all text before that '<'.
                String str1 = scanner.substring(0, elem.start - 1);
                // Takes the text after the parent's closing '>' through to the scanner's limit.
                String str2 = scanner.substring(elem.end2 + 1, scanner.limit - elem.end2 - 1);
                sb.append(str1);
                // Only the exact spellings "<br>" and "<BR>" change, so "<Br>" stays as it is. The
                // patterns contain no regex metacharacters, so replaceAll matches them literally.
                String str3 = elem.content.replaceAll("<BR>", "<br />").replaceAll("<br>", "<br />");
                sb.append(str3);
                sb.append(str2);
                
                scanner.setText(sb.toString());
            }
        }
    }

    private boolean isRewrittenElsewhere(final ArrayList<Node2> nodes, final int i)
    {
        // A parent shared with a later node, or lying inside another rewritten span, is skipped.
        Node2 elem = nodes.get(i).parent;
        for (int j = 0; j < nodes.size(); j++) {
            Node2 other = nodes.get(j).parent;
            // Entries whose parent is missing, never opened or never closed are ignored.
            if (j == i || other == null || other.start == -1 || other.end2 == -1) {
                continue;
            }
            // When several open elements share one parent, only the one with the highest index
            // rewrites it, and that one is the first the backward loop visits.
            if (other == elem && j > i) {
                return true;
            }
            // Skips elem when another usable parent is one of its ancestors, because that
            // ancestor's content already contains elem's text.
            for (Node2 a = elem.parent; a != null; a = a.parent) {
                if (a == other) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The root has a null name and is not listed. An element named "xml" or "?xml" is ignored,
     * since a declaration such as "<?xml version=...?>" is never closed.
     */
    private void collectUnclosed(final Node2 xmlNode, final ArrayList<Node2> nodes)
    {
        String name = xmlNode.name;
        if (name != null)
        {
            if (xmlNode.end2 == -1 && !name.equalsIgnoreCase("xml") && !name.equalsIgnoreCase("?xml")) {
                nodes.add(xmlNode);
            }
        }
        final int nodeSize = xmlNode.children.size();
        for (int i = 0; i < nodeSize; i++) {
            Node2 node = xmlNode.children.get(i);
            collectUnclosed(node, nodes);
        }
    }

    /**
     * Lets a child loop in parseTag stop after a deeper end tag closed some outer element.
     */
    private boolean isAncestorClosed(final Node2 node)
    {
        for (Node2 a = node.parent; a != null; a = a.parent) {
            if (a.end2 != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses one tag found from start and attaches it under parentNode. Returns the position of
     * the '>' it stopped at, which is where the caller resumes.
     */
    private int parseTag(final TokenScanner scanner, final int start, final Node2 parentNode, String childName)
    {
        final int saveStart = scanner.pos;
        scanner.pos = start;

        int pos1 = scanner.indexOfCodeToEnd((short)'<');

        scanner.pos = pos1;
        int pos2 = scanner.indexOfCodeToEnd((short)'>');

        int spacePos = scanner.indexOfCodeToEnd((short)' ');

        // indexOfSequence searches from start and returns one before the '/' of the first "/>". A
        // result before this tag's '>' marks the tag as self-closing.
        int endstart = indexOfSequence(scanner, "/>", start);
        
        if (pos1 < pos2) {
            String name;
            // The name runs from just after '<' to the first space when that space comes before
            // '>', and otherwise to the '>'.
            if (spacePos > 0 && spacePos < pos2) {                
                name = scanner.substring(pos1 + 1, spacePos - pos1 - 1);
            } else {
                name = scanner.substring(pos1 + 1, pos2 - pos1 - 1);
            }

            // A leading '/' marks an end tag. Matching ignores case, so "</P>" closes "<p>".
            if (name.charAt(0) == '/') // child node end
            {
                if (name.equalsIgnoreCase("/" + parentNode.name))
                {
                    parentNode.end1 = -1;
                    parentNode.end2 = pos2;
                    
                    // content runs from the '<' through this '>'. For "<p>x</p>", start is 1 and
                    // end2 is 7, so the span covers all eight characters.
                    parentNode.content = scanner.substring(parentNode.start - 1, parentNode.end2 - parentNode.start + 2);
                    
                    if ( name.equalsIgnoreCase("/xml"))
                        parentNode.end1 = -1;
                        
                    return pos2;
                }
                
                // An end tag may close an ancestor instead, leaving parentNode open; this is
                // how unclosed tags such as <br> show up.
                Node2 savedParent = parentNode.parent;
                
                // Walks up from the grandparent. Closing an outer element leaves parentNode and
                // every element in between with end2 -1, and collectUnclosed later reports them.
                while (savedParent != null)
                {
                    if (savedParent.name != null) {
                        if (name.equalsIgnoreCase("/" + savedParent.name)) // child node end
                        {
                            savedParent.end1 = -1;
                            savedParent.end2 = pos2;
                            
                            savedParent.content = scanner.substring(savedParent.start - 1, savedParent.end2 - savedParent.start + 2);
                            
                            return pos2;
                        }
                    }
                    savedParent = savedParent.parent;
                }
                
                // Reached when no element on the path up has that name; repair does not catch this
                // exception.
                throw new RuntimeException("xml no pair!");
            }

            // The Node2 constructor links the child into parentNode's children, so the child stays
            // in the tree even if its body is cut short.
            Node2 child = new Node2(parentNode);
            child.name = name;
            child.start = pos1 + 1;
            child.spaceAt = spacePos;

            // For "<a/>" at index 0, endstart is 1. end2 becomes 1, and the length 1 - 1 + 4 spans
            // all four characters.
            if (endstart > 0 && endstart < pos2) { // self-closing tag, no children
                child.end1 = -1;
                child.end2 = endstart;
                
                child.content = scanner.substring(child.start - 1, child.end2 - child.start + 4);
                
                if ( name.equalsIgnoreCase("o:lock"))
                    child.end1 = -1;

                return pos2;
            }

            // Tags parse as children of the new node until it closes; the caller then parses the siblings.
            // The loop also stops when an ancestor closes or the text ends.
            while (true)
            {
                // Stops when the '>' just handled is the last character. The element then stays
                // open and pos2 is returned below.
                if ( scanner.limit == pos2 + 1 )
                {
                    break;
                }
                
                // An end tag met deeper down may have closed an ancestor. Each enclosing loop then
                // returns in turn, through this check or the end2 check.
                if ( isAncestorClosed(child) )
                {
                    return pos2;
                }

                if ( child.end2 != -1 )
                {
                    return pos2;
                }
                else if ( child.end2 == -1 )
                {
                    // Each recursive call handles the next tag inside this element, starting from
                    // the last '>' position.
                    pos2 = parseTag(scanner, pos2, child, name);
                }
            }
        }

        return pos2;
    }
    
    /**
     * start is one past the element's '<'. end2 is its closing '>' or, for a self-closing tag, one
     * before the '/'; it is -1 until set. spaceAt is the space position found for the tag. depth
     * is -1 at the root.
     */
    public static class Node2
    {
        public Node2 ()
        {
            this.parent = null;
        }
        
        /**
         * Adds itself to the parent's children one level deeper, so building a node also builds
         * the tree.
         */
        public Node2 (Node2 parent)
        {
            this.parent = parent;
            this.depth = parent.depth + 1;
            parent.children.add(this);
        }
        
        @Override
        public String toString() {
            // Prints start under the label "pos1" and spaceAt under "pos2".
            return this.depth + " " + this.name + " pos1 " + this.start + " pos2 " + this.spaceAt + " end1 " + this.end1 + " end2 " + this.end2;
        }

        final Node2 parent;
        
        String name;
        String content;
        
        int start = -1;
        int spaceAt = -1;
        int end1 = -1;
        int end2 = -1;
        int depth = -1;
        
        ArrayList<Node2> children = new ArrayList<Node2>();
    }
    
    /**
     * Matches seq one character at a time and moves scanner.pos as it searches, restarting one
     * past the last hit when two hits are not adjacent. For "a//>" from 0: '/' is found at 1, then
     * '>' at 3; the match restarts at 2 and finds '/' at 2 and '>' at 3, so 3 - 2 = 1 is returned.
     * Returns -1 when seq is absent.
     */
    private int indexOfSequence(TokenScanner scanner, String seq, int from) {
        int saved = scanner.pos;
        int end = scanner.limit;
        int last = -1;
        int searchFrom = from;
        int length = seq.length();
        int i = 0;

        while (i < length) {
            scanner.pos = searchFrom;
            int found = indexOfChar(scanner, (short) seq.charAt(i));
            if (found == -1) {
                break;
            }

            // not consecutive: restart the match right after the last hit
            if (found != last + 1 && i != 0) {
                searchFrom = last + 1;
                i = 0;
                continue;
            }

            searchFrom = found;
            last = found;
            if (i == length - 1) {
                return found - length;
            }
            i++;
        }

        return -1;
    }

    /**
     * Scans scanner.chars from pos up to limit, and returns -1 when ch is absent.
     */
    private final int indexOfChar(TokenScanner scanner, short ch) {
        int start = scanner.pos;
        int end = scanner.limit;
        for (int i=start; i<end; i++) {
           if ( scanner.chars[i] == ch ) return i;
        }
        return -1;
    }

}
