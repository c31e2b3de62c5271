package ar.com.ixreza.bananadressup.view;

/**
 * Ordinals are used as keys in ActorFrame and as positions in Actor.categories, so reordering the
 * constants changes both.
 */
public enum Category {
	/* Frente */
	EYEB, // EYE BROWS * Tiene que ir antes que EYE
	EYES, // EYE * Tiene que ir despues que EYE BROWS
	HEAD, // HEAD * Tiene que ir despues que EYE pero antes que MOUTH
	MOUTH, // MOUTH * Tiene que ir despues de HEAD
	MOUST, // MOUSTTACHE

	/* Cuerpo vestido */
	BODY,
	/* Cuerpo desnudo no se almacena aqui.*/

	/* Un poco de cada casta divina */
	PANTS, // PANTS
	TOP, // TOP
	SHOES, // SHOES

	MORE, // GLASSES / MOUNTAIN / LIPS / JEANS

	/* No son items */
	MODEL;

	final public static Category[] EMPTY = new Category[0];

	static {

		EYEB.OVERLAPS = EMPTY;
		EYES.OVERLAPS = EMPTY;
		HEAD.OVERLAPS = EMPTY;
		MOUTH.OVERLAPS = EMPTY;
		MOUST.OVERLAPS = EMPTY;

		BODY.OVERLAPS = new Category[] { TOP, PANTS };
		PANTS.OVERLAPS = new Category[] { BODY };
		TOP.OVERLAPS = new Category[] { BODY };

		SHOES.OVERLAPS = EMPTY;
		MORE.OVERLAPS = EMPTY;

		MODEL.OVERLAPS = EMPTY;
	}

	public Category[] OVERLAPS;
}
