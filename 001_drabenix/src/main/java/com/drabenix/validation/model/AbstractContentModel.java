package com.drabenix.validation.model;

import com.drabenix.validation.ContentModel;

/**
 * Common base of the content models: the empty model, the automaton built
 * for a particle tree, the all group, the any model and the particle tree
 * itself.
 *
 * @see ContentModel
 */
public abstract class AbstractContentModel implements ContentModel {
}
