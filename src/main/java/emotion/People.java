package emotion;

import static com.privalia.srimaxutility.emoji.Emojicon.fromChar;
import static com.privalia.srimaxutility.emoji.Emojicon.fromCodePoint;

import com.privalia.srimaxutility.emoji.Emojicon;

/**
 * Holds the fixed emoji set shown by the over-keyboard grid.
 */
public class People {

    /**
     * Array order is grid order: EmojiAdapter uses the index as both position and item id.
     * Inserting, removing or reordering an entry therefore moves every later cell and changes its
     * id. One array is shared by every adapter built from it. The set runs from faces and people
     * through cat faces and symbols to body parts, hands, figures, clothing, accessories and
     * hearts. Entries whose value fits in 16 bits (0xFFFF or less, such as 0x263a or 0x2728) use
     * fromChar, and the (char) cast keeps them intact. Values above 0xFFFF must use fromCodePoint,
     * because a char cannot hold them. Casting 0x1f604 to char would keep only the low 16 bits,
     * 0xf604, and give a different character. Each entry fills exactly one cell, so a value used
     * twice shows up twice.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
            fromCodePoint(0x1f604),       //Face with open mouth and smiling eyes
            fromCodePoint(0x1f603),       //Smilling Face with open mouth
            fromCodePoint(0x1f600),       //Grinning face
            fromCodePoint(0x1f60a),      //Smile with smiling eyes and blush
            fromChar((char) 0x263a),     //white smiling face
            fromCodePoint(0x1f609),      //Winking face
            fromCodePoint(0x1f60d),      //Smile with heart shapes eyes
            fromCodePoint(0x1f618),      //Face throwing a kiss
            fromCodePoint(0x1f61a),       //Kissing face with closed eyes
            fromCodePoint(0x1f617),    //Kissing face
            fromCodePoint(0x1f619),   //Kissing face with smiling eyes
            fromCodePoint(0x1f61c),    //Smile with winking eye and sticking tongue out
            fromCodePoint(0x1f61d),   //Smile with closed eyes and sticking tongue out
            fromCodePoint(0x1f61b),     //Smile with sticking tongue out
            fromCodePoint(0x1f633),   //Flushed face
            fromCodePoint(0x1f601),   //Grinning face with smiling eyes
            fromCodePoint(0x1f614),   //Pensive face
            fromCodePoint(0x1f60c),   //Relieved face
            fromCodePoint(0x1f612),  //Unamused face
            fromCodePoint(0x1f61e),    //Disappointed face
            fromCodePoint(0x1f623),   //Persevering face
            fromCodePoint(0x1f622),  //Crying face
            fromCodePoint(0x1f602),  //Crying face with tears of joy
            fromCodePoint(0x1f62d),  //Loudy crying face
            fromCodePoint(0x1f62a),  //Sleepy face
            fromCodePoint(0x1f625),  // Disappointed but relieved face
            fromCodePoint(0x1f630),   //Face with open mouth and cold sweat
            fromCodePoint(0x1f605),  //Smile with open mouth and cold sweat
            fromCodePoint(0x1f613),  //Face with cold sweat
            fromCodePoint(0x1f629),   //weary face
            fromCodePoint(0x1f62b),  //Tired face
            fromCodePoint(0x1f628),  //Fearful face
            fromCodePoint(0x1f631),  //Face screaming in fear
            fromCodePoint(0x1f620),  //Angry face
            fromCodePoint(0x1f621),   //Pouting face
            fromCodePoint(0x1f624),  //Face with look of triumph
            fromCodePoint(0x1f616),  //confounded face
            fromCodePoint(0x1f606),  //Smile with squinting eye
            fromCodePoint(0x1f60b),  //Smile with face savouring delicious food
            fromCodePoint(0x1f637),  //  Face with medical mask
            fromCodePoint(0x1f60e),   //Smile with sunglasses
            fromCodePoint(0x1f634),    //sleeping face
            fromCodePoint(0x1f635),   //Dizzy face
            fromCodePoint(0x1f632),   //Astonished face
            fromCodePoint(0x1f61f),  //worried face
            fromCodePoint(0x1f626),  // frowning face with open mouth
            fromCodePoint(0x1f627),  //Anguished face
            fromCodePoint(0x1f608),  //Smiling face with horns
            fromCodePoint(0x1f47f),  //Angry face with horns
            fromCodePoint(0x1f62e),  //Face with open mouth
            fromCodePoint(0x1f62c),  //Grimacing face
            fromCodePoint(0x1f610),   //Neutral face
            fromCodePoint(0x1f615),  //Confused face
            fromCodePoint(0x1f62f),     //Hushed face
            fromCodePoint(0x1f636),     //Face without mouth
            fromCodePoint(0x1f607),     //Smiling face with halo
            fromCodePoint(0x1f60f),     //Smirking face
            fromCodePoint(0x1f611),    //Expressionless face
            fromCodePoint(0x1f472),     //Man with gua pi mao
            fromCodePoint(0x1f473),     //Man with turban
            fromCodePoint(0x1f46e),     //Police officer
            fromCodePoint(0x1f477),     //Construction worker
            fromCodePoint(0x1f482),     //Guardsman
            fromCodePoint(0x1f476),     //Baby
            fromCodePoint(0x1f466),     //boy
            fromCodePoint(0x1f467),     //girl
            fromCodePoint(0x1f468),     //man
            fromCodePoint(0x1f469),     //woman
            fromCodePoint(0x1f474),     // Older man
            fromCodePoint(0x1f475),     //Older women
            fromCodePoint(0x1f471),     //Person with blond hair
            fromCodePoint(0x1f47c),     //Baby angel
            fromCodePoint(0x1f478),     //Princess
            fromCodePoint(0x1f63a),     //Smiling cat face with open mouth
            fromCodePoint(0x1f638),     //Grinning cat face with smiling eyes
            fromCodePoint(0x1f63b),     //Smiling cat face with heart shaped eyes
            fromCodePoint(0x1f63d),     //Kissing cat face
            fromCodePoint(0x1f63c),     //cat face with wry smile
            fromCodePoint(0x1f640),         // weary cat face
            fromCodePoint(0x1f63f),         //crying cat face
            fromCodePoint(0x1f639),         //cat face with tear of joy
            fromCodePoint(0x1f63e),         //Pouting cat face

            fromCodePoint(0x1f479),         // Japanese ogre
            fromCodePoint(0x1f47a),         //Japanese goblin
            fromCodePoint(0x1f648),         //see no evil monkey
            fromCodePoint(0x1f649),         //hear no evil monkey
            fromCodePoint(0x1f64a),         //speak no evil monkey
            fromCodePoint(0x1f480),         // skull
            fromCodePoint(0x1f47d),         //alien
            fromCodePoint(0x1f4a9),        //pile of poo
            fromCodePoint(0x1f525),        //fire
            fromChar((char) 0x2728),        //sparkles
            fromCodePoint(0x1f31f),        //glowing star
            fromCodePoint(0x1f4ab),        //dizzy symbol
            fromCodePoint(0x1f4a5),        //collision symbol
            fromCodePoint(0x1f4a2),        //anger symbol
            fromCodePoint(0x1f4a6),        //sweat droplets
            fromCodePoint(0x1f4a7),        //Droplet
            fromCodePoint(0x1f4a4),        //sleeping symbol
            fromCodePoint(0x1f4a8),        //dash symbol
            fromCodePoint(0x1f442),         //ear
            fromCodePoint(0x1f440),         //Eyes
            fromCodePoint(0x1f443),         //Nose
            fromCodePoint(0x1f445),         //Tongue
            fromCodePoint(0x1f444),         // Mouth
            fromCodePoint(0x1f44d),         //Thumbs up
            fromCodePoint(0x1f44e),         //thumbs down
            fromCodePoint(0x1f44c),         //Ok hand sign
            fromCodePoint(0x1f44a),         //Punch
            fromChar((char) 0x270a),         //Raise fist
            fromChar((char) 0x270c),        //Victory hand
            fromCodePoint(0x1f44b),        //waving hand sign
            fromChar((char) 0x270b),        //Hand
            fromCodePoint(0x1f450),        //Open hand sign
            fromCodePoint(0x1f446),        //White up pointing backhand index
            fromCodePoint(0x1f447),        //White down pointing backhand index
            fromCodePoint(0x1f449),        //White right pointing backhand index
            fromCodePoint(0x1f448),        //White left pointing backhand index
            fromCodePoint(0x1f64c),        //Palms up together
            fromCodePoint(0x1f64f),        //Pray
            fromChar((char) 0x261d),      //Up pointing index
            fromCodePoint(0x1f44f),      //Clapping hands sign
            fromCodePoint(0x1f4aa),      //Flexed biceps
            fromCodePoint(0x1f6b6),      //Pedestrian
            fromCodePoint(0x1f3c3),      //Runner
            fromCodePoint(0x1f483),      //Dancer
            fromCodePoint(0x1f46b),      // man and women holding hands
            fromCodePoint(0x1f46a),      //Family
            fromCodePoint(0x1f46c),      //Two men holding hands
            fromCodePoint(0x1f46d),      //Two women holding hands
            fromCodePoint(0x1f48f),      //Kiss
            fromCodePoint(0x1f491),      //Couple with heart
            fromCodePoint(0x1f46f),      //Woman with bunny ears
            fromCodePoint(0x1f646),      //Ok women
            fromCodePoint(0x1f645),      //No good women
            fromCodePoint(0x1f481),     //information desk person
            fromCodePoint(0x1f64b),      //Happy person raising one hand
            fromCodePoint(0x1f486),      //Face massage
            fromCodePoint(0x1f487),      //Haircut
            fromCodePoint(0x1f485),      //Nail polish
            fromCodePoint(0x1f470),      //Women with veil
            fromCodePoint(0x1f64e),      //Person with pouting face
            fromCodePoint(0x1f64d),      //Person frowning
            fromCodePoint(0x1f647),      //Person bowing deeply
            fromCodePoint(0x1f3a9),      //Top hat
            fromCodePoint(0x1f451),      //Crown
            fromCodePoint(0x1f452),      //Womans hat
            fromCodePoint(0x1f45f),      //Athletic shoe
            fromCodePoint(0x1f45e),      //Mans shoe
            fromCodePoint(0x1f461),      //Sandal
            fromCodePoint(0x1f460),      //High heeled shoe
            fromCodePoint(0x1f462),      //Boots
            fromCodePoint(0x1f455),      //T-shirt
            fromCodePoint(0x1f454),      //Necktie
            fromCodePoint(0x1f45a),      //Womans clothes
            fromCodePoint(0x1f457),      //Dress
            fromCodePoint(0x1f3bd),      //Running shirt with sash
            fromCodePoint(0x1f456),      //Jeans
            fromCodePoint(0x1f458),      //Kimono
            fromCodePoint(0x1f459),      //Bikini
            fromCodePoint(0x1f4bc),      //Briefcase
            fromCodePoint(0x1f45c),      //Handbag
            fromCodePoint(0x1f45d),      //Pouch
            fromCodePoint(0x1f45b),      //Purse
            fromCodePoint(0x1f453),      //Eyeglasses
            fromCodePoint(0x1f380),      //Ribbon
            fromCodePoint(0x1f302),      //Closed umbrella
            fromCodePoint(0x1f484),      //Lipstick
            fromCodePoint(0x1f49b),      //Yellow heart
            fromCodePoint(0x1f499),      //Blue heart
            fromCodePoint(0x1f49c),      //Purple heart
            fromCodePoint(0x1f49a),      //Green heart
            fromChar((char) 0x2764),      //Heavy black heart
            fromCodePoint(0x1f494),      //Broken heart
            fromCodePoint(0x1f497),      //Growing heart
            fromCodePoint(0x1f493),      //Beating heart
            fromCodePoint(0x1f495),      //Two hearts
            fromCodePoint(0x1f496),      //Sparkling heart
            fromCodePoint(0x1f49e),      //Revolving hearts
            fromCodePoint(0x1f498),      //Heart with arrow
            fromCodePoint(0x1f48c),      //Love letter
            fromCodePoint(0x1f48b),      //Kiss mark
            fromCodePoint(0x1f48d),      //Ring
            fromCodePoint(0x1f48e),      //Gem stone
            fromCodePoint(0x1f464),      //Bust in silhouette
            fromCodePoint(0x1f465),      //Busts in silhouette
            fromCodePoint(0x1f4ac),      //Speech balloon
            fromCodePoint(0x1f463),      //Footprints
            fromCodePoint(0x1f4ad),      //Thought balloon

    };
}
