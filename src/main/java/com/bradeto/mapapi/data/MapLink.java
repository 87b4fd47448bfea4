package com.bradeto.mapapi.data;

/**
 * A link from a geometry to a geometry on another level, such as the same stairs on the next
 * floor. Nothing reads a link's ends, so geometries load no links.
 */
public class MapLink
{
}
