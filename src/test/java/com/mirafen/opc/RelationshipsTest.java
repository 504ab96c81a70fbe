/*
 * Uses Relationships as a workbook part would. Ids are handed out in order and targets are found
 * by type and by id. A removed id is offered again, and the copy constructor gives a set that
 * changes apart from the original.
 */
package com.mirafen.opc;

import static org.junit.Assert.*;

import org.junit.Test;

public class RelationshipsTest
{
	private static final String SHEET = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";
	private static final String STYLES = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";

	@Test
	public void workbookRelationshipsResolveByTypeAndReuseFreedIds()
	{
		Relationships rels = new Relationships();
		// Ids come as rId1, rId2, rId3 in the order of adding.
		String first = rels.addRelationship( new Relationship( "worksheets/sheet1.xml", SHEET ) );
		String second = rels.addRelationship( new Relationship( "worksheets/sheet2.xml", SHEET ) );
		rels.addRelationship( new Relationship( "styles.xml", STYLES ) );
		assertEquals( "rId1", first );
		assertEquals( "rId2", second );
		assertEquals( "styles.xml", rels.getTargetByType( STYLES ) );
		assertEquals( 2, rels.getRelationshipsByType( SHEET ).size() );
		assertEquals( "rId2", rels.getIdForTarget( "worksheets/sheet2.xml" ) );

		// After rId1 is removed, nextId offers the freed rId1 rather than rId4.
		rels.removeRelationship( first );
		assertEquals( "rId1", rels.nextId() );
		Relationships copy = new Relationships( rels );
		// Changing a target in the copy must leave the original as it was, so the copy holds its
		// own Relationship objects.
		copy.getRelationship( "rId2" ).setTarget( "changed.xml" );
		assertEquals( "worksheets/sheet2.xml", rels.getTarget( "rId2" ) );
	}
}
